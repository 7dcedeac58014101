package com.jetbrains.cidr.cpp.cmake.model.api.model

import com.google.gson.JsonObject
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiException
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiFailLogger
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiJsonUtils

/**
 * One input of the build system generation, as the cmakeFiles-v1 reply lists it. The path is as
 * CMake writes it: relative to the top-level source dir, or absolute when outside of it.
 */
data class FileV1(val path: String, val isGenerated: Boolean, val isExternal: Boolean, val isCMake: Boolean)

/**
 * The cmakeFiles-v1 reply: every input in reply order, and the same inputs by path.
 */
class FilesV1(val descriptors: List<FileV1>) {
  val inputs: Map<String, FileV1> = descriptors.associateBy { it.path }

  val files: List<String> get() = descriptors.map { it.path }
}

@Throws(CMakeApiException::class)
fun readFilesV1(obj: JsonObject, logger: CMakeApiFailLogger): FilesV1 {
  val descriptors = CMakeApiJsonUtils.getJsonArray(obj, "inputs", logger).map { element ->
    val input = element.asJsonObject
    val path = CMakeApiJsonUtils.getOptionalString(input, "path") ?: logger.fail("no path for a file in cmakeFiles-v1")
    FileV1(path,
           CMakeApiJsonUtils.getBoolean(input, "isGenerated"),
           CMakeApiJsonUtils.getBoolean(input, "isExternal"),
           CMakeApiJsonUtils.getBoolean(input, "isCMake"))
  }
  return FilesV1(descriptors)
}
