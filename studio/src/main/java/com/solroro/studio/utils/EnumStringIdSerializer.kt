/*
 * Base serializer that writes an enum entry as its string key and reads it back by searching the
 * given entries for a matching key. Subclasses supply the serial name and the entry set. An
 * unmatched string throws IllegalArgumentException listing the accepted keys.
 */
package com.solroro.studio.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Enum을 [EnumStringKey.key] String 값으로 직렬화/역직렬화해야 하는 경우 사용.
 */
abstract class EnumStringIdSerializer<T>(
    serialName: String,
    private val entries: Set<T>
) : KSerializer<T> where T : Enum<T>, T : EnumStringKey {
    /**
     * The descriptor says STRING, matching how values are encoded.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(serialName, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) {
        encoder.encodeString(value.key)
    }

    override fun deserialize(decoder: Decoder): T {
        val input = decoder.decodeString()
        // Linear search; if keys repeat, the first entry in the set's iteration order wins.
        return entries.firstOrNull { it.key == input }
            ?: throw IllegalArgumentException("unknown ${descriptor.serialName} $input - expected one of ${entries.map { it.key }}")
    }
}
