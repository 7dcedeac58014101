@file:JvmName("DapDebugProfileConverter262Kt")

package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Null stays null. Text that fails to parse, or parses to something other than an object, is
 * returned unchanged. Objects are re-encoded with StrictJSON.
 */
fun addMacroQuotes(jsonParameters: String?): String? {
  if (jsonParameters == null) {
    return null
  }

  val jsonElement = try {
    StrictJSON.decodeFromString(JsonElement.serializer(), jsonParameters)
  }
  catch (ex: Exception) {
    return jsonParameters
  }
  return if (jsonElement is JsonObject) StrictJSON.encodeToString(JsonObject.serializer(), jsonElement) else jsonParameters
}
