package com.jetbrains.cidr.cpp.cmake.model.api.model

import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiException
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiFailLogger
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiJsonUtils

/**
 * A file set of a codemodel-v2 target (target_sources(... FILE_SET ...)). A type this reader does
 * not know becomes UNKNOWN.
 */
class FileSet(val type: FileSetType, val baseDirectories: List<String>) {
  enum class FileSetType {
    HEADERS,
    CXX_MODULES,
    UNKNOWN
  }
}

/**
 * The file sets of a target in reply order, so that a source's "fileSetIndex" points into the list;
 * empty when the target has none.
 */
@Throws(CMakeApiException::class)
fun readFileSets(target: JsonObject, logger: CMakeApiFailLogger): List<FileSet> {
  val fileSets = CMakeApiJsonUtils.getOptionalJsonArray(target, "fileSets") ?: return emptyList()
  return fileSets.map { element ->
    val fileSet = element.asJsonObject
    val typeName = CMakeApiJsonUtils.getOptionalString(fileSet, "type") ?: logger.fail("no type for a file set")
    val type = FileSet.FileSetType.entries.firstOrNull { it.name == typeName && it != FileSet.FileSetType.UNKNOWN }
               ?: FileSet.FileSetType.UNKNOWN.also { logger<FileSet>().debug("Unknown file set type: $typeName") }
    FileSet(type, CMakeApiJsonUtils.getStringList(fileSet, "baseDirectories"))
  }
}
