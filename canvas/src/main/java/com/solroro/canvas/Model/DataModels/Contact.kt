/*
 * Contact details of an event, as the server sends them; the app reads none of its fields.
 */
package com.solroro.canvas.Model.DataModels

class Contact
