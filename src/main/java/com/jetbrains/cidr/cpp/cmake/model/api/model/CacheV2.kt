/*
 * Builds the cache-v2 model from its reply object. Each element of the required entries array
 * becomes a CMakeVariable keyed by its name. The variable carries the entry's value, its type
 * mapped through CMakeVariable.Type.fromName, and the value of its HELPSTRING property when there
 * is one.
 */
package com.jetbrains.cidr.cpp.cmake.model.api.model

import com.google.gson.JsonObject
import com.jetbrains.cidr.cpp.cmake.model.CMakeVariable
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiException
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiFailLogger
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiJsonUtils

/**
 * The cache-v2 reply: the cache entries by name, in reply order.
 */
class CacheV2(val variables: Map<String, CMakeVariable>)

@Throws(CMakeApiException::class)
fun readCacheV2(obj: JsonObject, logger: CMakeApiFailLogger): CacheV2 {
  val variables = LinkedHashMap<String, CMakeVariable>()
  for (element in CMakeApiJsonUtils.getJsonArray(obj, "entries", logger)) {
    // An element that is not an object fails in Gson's asJsonObject, not through the logger.
    val entry = element.asJsonObject
    val name = CMakeApiJsonUtils.getOptionalString(entry, "name") ?: logger.fail("no name for an entry in cache-v2")
    val helpString = CMakeApiJsonUtils.getOptionalJsonArray(entry, "properties")
      ?.map { it.asJsonObject }
      ?.firstOrNull { CMakeApiJsonUtils.getOptionalString(it, "name") == "HELPSTRING" }
      ?.let { CMakeApiJsonUtils.getOptionalString(it, "value") }
    // A repeated name replaces the earlier variable but keeps the earlier position in the
    // LinkedHashMap.
    variables[name] = CMakeVariable(name,
                                    CMakeApiJsonUtils.getOptionalString(entry, "value"),
                                    CMakeVariable.Type.fromName(CMakeApiJsonUtils.getOptionalString(entry, "type")),
                                    helpString)
  }
  return CacheV2(variables)
}
