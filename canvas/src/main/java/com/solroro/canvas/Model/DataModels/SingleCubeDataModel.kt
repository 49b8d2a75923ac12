/*
 * Mutable holder whose single Project.Cube can be reassigned in place.
 */
package com.solroro.canvas.Model.DataModels

data class SingleCubeDataModel (
    var cube: Project.Cube
)
