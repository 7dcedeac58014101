// Stand-in for the host platform's debug profile serializer: turns a profile's state into a settings tree and back.
package com.intellij.cidr.debugger.profiles

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer

interface CidrDebugProfileSerializer<T> {
  fun serialize(value: T, includeDefaults: Boolean = false): SettingsValue.MapValue

  fun deserialize(value: SettingsValue.MapValue): T
}

/** A serializer of a kotlinx-serializable state class: the state's JSON form as a settings tree. */
inline fun <reified T> debugProfileKotlinxSerializer(): CidrDebugProfileSerializer<T> = KotlinxDebugProfileSerializer(serializer<T>())

class KotlinxDebugProfileSerializer<T>(private val serializer: KSerializer<T>) : CidrDebugProfileSerializer<T> {
  override fun serialize(value: T, includeDefaults: Boolean): SettingsValue.MapValue {
    val json = Json { encodeDefaults = includeDefaults }
    return json.encodeToJsonElement(serializer, value).toSettingsValue() as SettingsValue.MapValue
  }

  override fun deserialize(value: SettingsValue.MapValue): T = Json { ignoreUnknownKeys = true }.decodeFromJsonElement(serializer, value.toJson())
}

private fun JsonElement.toSettingsValue(): SettingsValue = when (this) {
  is JsonObject -> SettingsValue.MapValue(mapValues { it.value.toSettingsValue() })
  is JsonArray -> SettingsValue.ListValue(map { it.toSettingsValue() })
  JsonNull -> SettingsValue.NullValue
  is JsonPrimitive -> when {
    isString -> SettingsValue.StringValue(content)
    booleanOrNull != null -> SettingsValue.BooleanValue(booleanOrNull!!)
    longOrNull != null -> SettingsValue.NumberValue(longOrNull!!)
    else -> SettingsValue.NumberValue(doubleOrNull ?: 0.0)
  }
}

private fun SettingsValue.toJson(): JsonElement = when (this) {
  is SettingsValue.MapValue -> JsonObject(values.mapValues { it.value.toJson() })
  is SettingsValue.ListValue -> JsonArray(values.map { it.toJson() })
  SettingsValue.NullValue -> JsonNull
  is SettingsValue.BooleanValue -> JsonPrimitive(value)
  is SettingsValue.NumberValue -> JsonPrimitive(value)
  is SettingsValue.StringValue -> JsonPrimitive(value)
}
