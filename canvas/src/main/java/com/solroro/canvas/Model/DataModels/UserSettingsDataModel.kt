/*
 * Every setting is nullable with no default, so callers must pass each one, even as null.
 */
package com.solroro.canvas.Model.DataModels

data class UserSettingsDataModel (
        var currentProject: String?,
        var defaultKitVersion: String?,
        var skipLearnToTrace: Boolean?,
        var skipStageIntro: Boolean?
)
