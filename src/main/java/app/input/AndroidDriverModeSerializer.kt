/*
 * Serializes AccessibilityBackend as a single string holding its name property, and reads it back
 * through AccessibilityBackend.fromName, so stored values stay plain text.
 */
package app.input

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object AndroidDriverModeSerializer : KSerializer<AccessibilityBackend> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "ge.devtool.app.androiddriver.AndroidDriverMode",
        PrimitiveKind.STRING,
    )

    override fun serialize(encoder: Encoder, value: AccessibilityBackend) {
        encoder.encodeString(value.name)
    }

    /**
     * Whatever fromName does with an unrecognised string decides the result; the decoded text is
     * passed on without any check here.
     */
    override fun deserialize(decoder: Decoder): AccessibilityBackend =
        AccessibilityBackend.fromName(decoder.decodeString())
}
