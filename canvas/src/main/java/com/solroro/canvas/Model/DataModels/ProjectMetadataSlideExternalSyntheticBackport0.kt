/*
 * Declares an empty class with no fields or methods.
 */
package com.solroro.canvas.Model.DataModels

class `ProjectMetadata$Slide$$ExternalSyntheticBackport0` {
}
