package com.solroro.studio.services.api

/**
 * Marks API methods whose requests need the authorization header; read from the
 * retrofit {Invocation} tag of a request.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class AuthRequired
