/*
 * Lets kotlinx.serialization store an android.net.Uri as one plain string value.
 */
package com.solroro.studio.utils.serializers

import android.net.Uri
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a Uri as its string form and parses it back.
 */
object UriSerializer : KSerializer<Uri> {
    /**
     * A STRING primitive kind makes formats such as JSON write a bare string rather than an
     * object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Uri", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Uri) = encoder.encodeString(value.toString())

    /**
     * serialize writes toString, so parse gets back the same text it was given.
     */
    override fun deserialize(decoder: Decoder): Uri = Uri.parse(decoder.decodeString())
}
