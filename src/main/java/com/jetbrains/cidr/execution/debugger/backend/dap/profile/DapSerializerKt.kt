/*
 * Converts between the editable profile state, which is mostly text, and the structured DTO used
 * for storage. Debugger arguments are split into a list on save and joined back on load. A missing
 * string is saved as an empty string and loaded back as null. Launch and attach parameters are
 * stored as a JSON object when the text parses as one and contains no bare non-literal values;
 * otherwise they are kept as the raw text.
 */
@file:JvmName("DapSerializerKt")

package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.util.execution.ParametersListUtil
import com.intellij.util.text.nullize
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

@OptIn(ExperimentalSerializationApi::class)
val StrictJSON = Json {
  prettyPrint = true
  decodeEnumsCaseInsensitive = true
}

private fun String.toDapParameters(): DapParameters {
  // Only a JSON object qualifies for the structured form. "[1]" parses but is not an object, so it
  // is kept as a `StringValue`. Any parse exception is swallowed and also yields the original
  // text.
  try {
    StrictJSON.decodeFromString<JsonElement>(this).let {
      if (!it.hasUnquotedMacro() && it is JsonObject) {
        return DapParameters.JsonValue(it)
      }
    }
  }
  catch (_: Exception) {
  }
  return DapParameters.StringValue(this)
}

// Detects non-string primitives that are neither booleans nor numbers
private fun JsonElement.hasUnquotedMacro(): Boolean = when (this) {
  is JsonObject -> values.any(JsonElement::hasUnquotedMacro)
  is JsonArray -> any(JsonElement::hasUnquotedMacro)
  JsonNull -> false
  is JsonPrimitive -> {
    // A quoted string never counts, whatever it contains. An unquoted primitive counts only when
    // it reads as neither a boolean, a long nor a double.
    if (isString) false
    else booleanOrNull == null && longOrNull == null && doubleOrNull == null
  }
}

/**
 * Port text that is not an integer is stored as null: "80" becomes 80, while "abc" and "" are
 * dropped.
 */
internal fun DapDebugProfileState.toDto() = DapStateDto(
  debuggerExecutable = debuggerExecutable.orEmpty(),
  debuggerArguments = debuggerArguments?.let(ParametersListUtil::parse) ?: listOf(),
  debuggerWorkingDir = debuggerWorkingDir.orEmpty(),
  passSystemEnv = passSystemEnv,
  debuggerEnv = debuggerEnv.toMap(),
  launch = launchParameters?.toDapParameters(),
  attach = attachParameters?.toDapParameters(),
  communication = communication,
  port = port?.toIntOrNull(),
  toolchainDebuggerId = toolchainDebuggerId,
)

internal fun DapStateDto.fromDto() = DapDebugProfileState().also { profile ->
  profile.debuggerExecutable = this.debuggerExecutable.nullize()
  // An empty argument list joins to "", which `nullize` turns into null, matching a profile with
  // no arguments.
  profile.debuggerArguments = ParametersListUtil.join(this.debuggerArguments).nullize()
  profile.debuggerWorkingDir = this.debuggerWorkingDir.nullize()
  // The new profile's map is filled in place rather than replaced.
  profile.debuggerEnv.putAll(this.debuggerEnv)
  profile.passSystemEnv = this.passSystemEnv
  profile.launchParameters = this.launch?.toText()
  profile.attachParameters = this.attach?.toText()
  profile.communication = this.communication
  profile.port = this.port?.toString()
  profile.toolchainDebuggerId = toolchainDebuggerId
}
