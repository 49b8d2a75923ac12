/*
 * Postal address held as plain strings; data class equality compares all seven fields.
 */
package com.solroro.canvas.Model.DataModels

data class Address(
        val address1: String,
	    val address2: String,
	    val city: String,
	    val country: String,
        val name: String,
	    val state: String,
	    val zip: String
)
