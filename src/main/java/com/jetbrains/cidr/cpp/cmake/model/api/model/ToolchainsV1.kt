package com.jetbrains.cidr.cpp.cmake.model.api.model

import com.google.gson.JsonObject
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiException
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiFailLogger
import com.jetbrains.cidr.cpp.cmake.model.api.CMakeApiJsonUtils

/**
 * The compiler of one toolchain. Path and id are null when CMake did not record them.
 */
data class CompilerV1(val path: String?,
                      val id: String?,
                      val target: String?,
                      val implicitLinkFrameworkDirectories: List<String>)

/**
 * One enabled language of the toolchains-v1 reply, e.g. "CXX", with its compiler and the source
 * file extensions CMake gives to that language.
 */
data class ToolchainV1(val language: String, val compiler: CompilerV1, val sourceFileExtensions: List<String>)

class ToolchainsV1(val toolchains: List<ToolchainV1>)

@Throws(CMakeApiException::class)
fun readToolchainsV1(obj: JsonObject, logger: CMakeApiFailLogger): ToolchainsV1 {
  val toolchains = CMakeApiJsonUtils.getJsonArray(obj, "toolchains", logger).map { element ->
    val toolchain = element.asJsonObject
    val language = CMakeApiJsonUtils.getOptionalString(toolchain, "language") ?: logger.fail("no language for a toolchain in toolchains-v1")
    val compilerObj = CMakeApiJsonUtils.getJsonObject(toolchain, "compiler", logger)
    val implicit = CMakeApiJsonUtils.getOptionalJsonObject(compilerObj, "implicit")
    val compiler = CompilerV1(CMakeApiJsonUtils.getOptionalString(compilerObj, "path"),
                              CMakeApiJsonUtils.getOptionalString(compilerObj, "id"),
                              CMakeApiJsonUtils.getOptionalString(compilerObj, "target"),
                              implicit?.let { CMakeApiJsonUtils.getStringList(it, "linkFrameworkDirectories") } ?: emptyList())
    ToolchainV1(language, compiler, CMakeApiJsonUtils.getStringList(toolchain, "sourceFileExtensions"))
  }
  return ToolchainsV1(toolchains)
}
