/*
 * Lists the places a subscribe flow can start from, plus Unknown.
 */
package com.solroro.studio.services

enum class SubscribeFlowStartReferrer {
    Onboarding,
    Ribbon,
    ExpPage,
    Creation,
    MyStudio,
    Menu,
    Discount,
    Spaces,
    Unknown
}
