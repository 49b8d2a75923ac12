/*
 * Build constants of the canvas app (the Maven build generates no BuildConfig). FLAVOR is
 * "production" unless the JVM property solroro.flavor names another flavour, e.g. "beta".
 */
package com.solroro.canvas

object BuildConfig {
	const val APPLICATION_ID = "com.solroro.canvas"
	const val VERSION_NAME = "5.4.0"
	@JvmField val FLAVOR: String = System.getProperty("solroro.flavor") ?: "production"
}
