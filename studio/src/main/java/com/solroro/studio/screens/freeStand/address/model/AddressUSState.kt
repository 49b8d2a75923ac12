/*
 * Pairs each US state and the District of Columbia with its two-letter postal code in one fixed,
 * shared list.
 */
package com.solroro.studio.screens.freeStand.address.model

/**
 * This is a plain class, not a data class, so equality is by reference: two instances with the
 * same name and code are not equal. Compare code or name when matching a stored value against
 * allStates.
 */
class AddressUSState(
    val name: String,
    val code: String,
) {
    /**
     * Holding the list in the companion means it is built once and shared by every caller rather
     * than rebuilt per use.
     */
    companion object {
        /**
         * Holds 51 entries, the fifty states plus the District of Columbia, in alphabetical order
         * of name, which is the order anyone iterating it sees. Every name and every code appears
         * only once, so either can serve as a lookup key.
         */
        val allStates = listOf(
            AddressUSState("Alabama", "AL"),
            AddressUSState("Alaska", "AK"),
            AddressUSState("Arizona", "AZ"),
            AddressUSState("Arkansas", "AR"),
            AddressUSState("California", "CA"),
            AddressUSState("Colorado", "CO"),
            AddressUSState("Connecticut", "CT"),
            AddressUSState("Delaware", "DE"),
            AddressUSState("District Of Columbia", "DC"),
            AddressUSState("Florida", "FL"),
            AddressUSState("Georgia", "GA"),
            AddressUSState("Hawaii", "HI"),
            AddressUSState("Idaho", "ID"),
            AddressUSState("Illinois", "IL"),
            AddressUSState("Indiana", "IN"),
            AddressUSState("Iowa", "IA"),
            AddressUSState("Kansas", "KS"),
            AddressUSState("Kentucky", "KY"),
            AddressUSState("Louisiana", "LA"),
            AddressUSState("Maine", "ME"),
            AddressUSState("Maryland", "MD"),
            AddressUSState("Massachusetts", "MA"),
            AddressUSState("Michigan", "MI"),
            AddressUSState("Minnesota", "MN"),
            AddressUSState("Mississippi", "MS"),
            AddressUSState("Missouri", "MO"),
            AddressUSState("Montana", "MT"),
            AddressUSState("Nebraska", "NE"),
            AddressUSState("Nevada", "NV"),
            AddressUSState("New Hampshire", "NH"),
            AddressUSState("New Jersey", "NJ"),
            AddressUSState("New Mexico", "NM"),
            AddressUSState("New York", "NY"),
            AddressUSState("North Carolina", "NC"),
            AddressUSState("North Dakota", "ND"),
            AddressUSState("Ohio", "OH"),
            AddressUSState("Oklahoma", "OK"),
            AddressUSState("Oregon", "OR"),
            AddressUSState("Pennsylvania", "PA"),
            AddressUSState("Rhode Island", "RI"),
            AddressUSState("South Carolina", "SC"),
            AddressUSState("South Dakota", "SD"),
            AddressUSState("Tennessee", "TN"),
            AddressUSState("Texas", "TX"),
            AddressUSState("Utah", "UT"),
            AddressUSState("Vermont", "VT"),
            AddressUSState("Virginia", "VA"),
            AddressUSState("Washington", "WA"),
            AddressUSState("West Virginia", "WV"),
            AddressUSState("Wisconsin", "WI"),
            AddressUSState("Wyoming", "WY"),
        )
    }
}
