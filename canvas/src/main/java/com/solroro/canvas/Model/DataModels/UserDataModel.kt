/*
 * Groups a nullable token with non-null user, box and event data; only token may be null.
 */
package com.solroro.canvas.Model.DataModels

data class UserDataModel (
        var token : String?,
        var user  :  UserData,
        var box   :  BoxData,
        var event : EventData
)
