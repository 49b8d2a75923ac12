package com.solroro.studio.services.api

/**
 * Marks login calls, whose 401 responses don't trigger a logout.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class LoginAPI
