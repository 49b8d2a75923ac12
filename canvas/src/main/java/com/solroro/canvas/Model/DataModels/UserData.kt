/*
 * Plain mutable holder of a user's fields; because roles is an Array, generated equals and
 * hashCode compare it by reference, not contents.
 */
package com.solroro.canvas.Model.DataModels

data class UserData (
        var id  :  String,
        var email  :  String,
        var ug  :   Int,
        var emailVerified : String,
        var name  :  String,
        var avatar  :  String,
        var roles  :  Array<String>
)
