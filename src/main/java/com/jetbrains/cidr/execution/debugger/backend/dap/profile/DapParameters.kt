package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents DAP parameters.
 *
 * Parameters can be specified as a raw string or as a JSON object.
 */
@Serializable(DapParametersSerializer::class)
sealed class DapParameters {
    /**
     * DAP parameters represented as a raw string.
     */
    data class StringValue(val value: String) : DapParameters()

    /**
     * DAP parameters represented as a JSON object.
     */
    data class JsonValue(val value: JsonObject) : DapParameters()

    /**
     * Returns a raw string unchanged; an object is encoded to JSON text with StrictJSON.
     */
    fun toText(): String = when (this) {
        is StringValue -> value
        is JsonValue -> StrictJSON.encodeToString(JsonObject.serializer(), value)
    }
}
