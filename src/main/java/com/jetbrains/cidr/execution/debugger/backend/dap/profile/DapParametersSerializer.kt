/*
 * Converts DapParameters to and from serialized form. Under JSON, a raw string stays a JSON string
 * and an object stays a nested object. Other formats get plain text from toText, and decoding them
 * always yields StringValue, so a JsonValue comes back as a string there.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object DapParametersSerializer : KSerializer<DapParameters> {
    /**
     * Declared as a string primitive so non-JSON formats see one string; the JSON path bypasses
     * this kind through encodeJsonElement.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("DapParameters", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DapParameters) {
        val jsonEncoder = encoder as? JsonEncoder

        if (jsonEncoder == null) {
            // An object is written as its JSON text here.
            encoder.encodeString(value.toText())
            return
        }

        val element = when (value) {
            is DapParameters.StringValue -> JsonPrimitive(value.value)
            is DapParameters.JsonValue -> value.value
        }

        jsonEncoder.encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): DapParameters {
        val jsonDecoder = decoder as? JsonDecoder

        if (jsonDecoder == null) {
            return DapParameters.StringValue(decoder.decodeString())
        }

        // Example: "--x" gives StringValue and {"a":1} gives JsonValue, while 5, true, null or an
        // array throw.
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonPrimitive -> {
                if (element.isString) {
                    DapParameters.StringValue(element.content)
                } else {
                    throw SerializationException("Expected string or object, got $element")
                }
            }
            is JsonObject -> DapParameters.JsonValue(element)
            else -> throw SerializationException("Expected string or object, got $element")
        }
    }
}
