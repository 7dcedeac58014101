/*
 * The reply readers call these helpers to take members out of Gson objects. Each required getter
 * delegates to its optional counterpart and turns a null into a logger failure, so the exception
 * message carries the logger's current scopes.
 */
package com.jetbrains.cidr.cpp.cmake.model.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Member look-ups in reply objects. The required forms fail through the logger when the member is
 * absent or of another JSON kind; the optional forms give null then.
 */
object CMakeApiJsonUtils {
  @JvmStatic
  @Throws(CMakeApiException::class)
  fun getJsonObject(parent: JsonObject, name: String, logger: CMakeApiFailLogger): JsonObject =
    getOptionalJsonObject(parent, name) ?: logger.fail("no '$name' object found")

  @JvmStatic
  @Throws(CMakeApiException::class)
  fun getJsonArray(parent: JsonObject, name: String, logger: CMakeApiFailLogger): JsonArray =
    getOptionalJsonArray(parent, name) ?: logger.fail("no '$name' array found")

  @JvmStatic
  fun getOptionalJsonObject(parent: JsonObject, name: String): JsonObject? =
    parent.get(name)?.takeIf { it.isJsonObject }?.asJsonObject

  @JvmStatic
  fun getOptionalJsonArray(parent: JsonObject, name: String): JsonArray? =
    parent.get(name)?.takeIf { it.isJsonArray }?.asJsonArray

  /**
   * Any primitive comes back as its text, so a number 3 gives "3" and a boolean gives "true" or
   * "false".
   */
  @JvmStatic
  fun getOptionalString(parent: JsonObject, name: String): String? =
    parent.get(name)?.takeIf { it.isJsonPrimitive }?.asString

  /**
   * A missing or non-primitive member reads as false; a string goes through Gson's asBoolean, so
   * "TRUE" gives true and "ON" gives false.
   */
  @JvmStatic
  fun getBoolean(parent: JsonObject, name: String): Boolean =
    parent.get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

  /**
   * Elements that are not primitives, such as nested arrays or JSON nulls, are dropped instead of
   * failing; a missing array gives an empty list.
   */
  @JvmStatic
  fun getStringList(parent: JsonObject, name: String): List<String> =
    getOptionalJsonArray(parent, name)?.mapNotNull { element -> element.takeIf { it.isJsonPrimitive }?.asString } ?: emptyList()
}
