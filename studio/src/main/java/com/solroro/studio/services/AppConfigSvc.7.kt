package com.solroro.studio.services

import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AppConfigSvc : KoinComponent {


    /**
     * Property names below are the serialized keys, so renaming one changes the format that is
     * read or written.
     */
    @Serializable
    class AppConfig {

        // filters defaults
        @Serializable
        class FilterDefault(
            val blackness: Float,
            val contours: Float,
            val lineWidth: Float,
            val details: Float,
            val despeckle: Int,
            val blur: Boolean,
            val midtones: Float,
            val midtonesColor: IntArray,
            val midtonesExportColor: IntArray
        )
    }
}
