package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.Strictness
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.intellij.execution.ExecutionException

/**
 * The DAP request options this JSON object gives: numbers become Long or Double, nested objects maps and arrays lists.
 * Blank text gives no options; anything but one strict JSON object fails with an [ExecutionException] carrying the
 * parser's message.
 */
@Throws(ExecutionException::class)
internal fun String.parseJson(): Map<String, Any> {
  if (isBlank()) return emptyMap()
  try {
    return GsonBuilder()
      .setStrictness(Strictness.STRICT)
      .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
      .create()
      .fromJson<Map<String, Any>>(this, object : TypeToken<Map<String, Any>>() {}.type)
      ?: emptyMap()
  }
  catch (e: JsonParseException) {
    throw ExecutionException(e.message, e)
  }
  catch (e: IllegalStateException) {
    throw ExecutionException(e.message, e)
  }
}
