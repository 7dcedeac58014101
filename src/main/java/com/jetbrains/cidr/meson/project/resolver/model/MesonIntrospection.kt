/*
 * Loads Meson's introspection output from a build directory into a MesonIntrospection. parse first
 * checks that meson-info.json declares introspection format 1.0.0, then reads that file in full,
 * then reads the targets and compilers files it names, using default file names when none are
 * given. Unreadable files surface as MesonModelException from readFile, and Jackson parse errors
 * are logged and replaced by a generic MesonModelException. Only the compilers file may be absent
 * or broken, and in that case compilers is null.
 */
package com.jetbrains.cidr.meson.project.resolver.model

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Version
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.project.resolver.MesonModelException
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.readText

internal val LOG = Logger.getInstance(MesonIntrospection::class.java)

private const val MESON_INFO_FILE_NAME = "meson-info.json"
private const val INTRO_TARGETS_FILE_NAME = "intro-targets.json"
private const val INTRO_COMPILERS_FILE_NAME = "intro-compilers.json"

/**
 * The declared version must equal this exactly, so 1.0.1 or 2.0.0 in meson-info.json is rejected.
 */
private val INTROSPECTION_VERSION = Version(1, 0, 0)

/**
 * Shared mapper that ignores JSON fields the model classes don't declare, so extra keys in Meson's
 * files don't fail parsing.
 */
private val objectMapper by lazy {
  jacksonObjectMapper().apply {
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  }
}

class MesonIntrospection(val directory: Path,
                         val info: MesonInfo,
                         val targets: MesonIntroTargets,
                         val compilers: MesonIntroCompilers?) {

  companion object {
    @Throws(MesonModelException::class)
    fun parse(directory: Path): MesonIntrospection {
      try {
        // Runs before the full parse, so a file in another format reports the version mismatch
        // rather than a mapping error.
        checkIntrospectionVersion(directory)
        val mesonInfo = parseMesonInfo(directory)
        val mesonTargets = parseMesonTargets(directory, mesonInfo)
        val mesonCompilers = parseMesonCompilers(directory, mesonInfo)
        return MesonIntrospection(directory, mesonInfo, mesonTargets, mesonCompilers)
      }
      catch (ex: JsonMappingException) {
        LOG.error(ex)
        throw MesonModelException(MesonBundle.message("model.generic.error"))
      }
      catch (ex: JsonProcessingException) {
        LOG.error(ex)
        throw MesonModelException(MesonBundle.message("model.generic.error"))
      }
    }
  }
}

@Throws(MesonModelException::class)
internal fun checkIntrospectionVersion(directory: Path) {
  val file = directory.resolve(MESON_INFO_FILE_NAME)
  val mesonInfoCore = parseIntrospection<MesonInfoCore>(file)
  if (mesonInfoCore.introspection.version != INTROSPECTION_VERSION) {
    throw MesonModelException(
      MesonBundle.message("model.unsupported.introspection.version.error", mesonInfoCore.introspection.version, INTROSPECTION_VERSION))
  }
}

@Throws(MesonModelException::class)
internal fun parseMesonInfo(directory: Path): MesonInfo {
  val file = directory.resolve(MESON_INFO_FILE_NAME)
  val mesonInfo = parseIntrospection<MesonInfo>(file)
  // A set error flag in meson-info.json stops loading, even though the file itself parsed.
  if (mesonInfo.error) {
    throw MesonModelException(MesonBundle.message("model.error.happened.during.reload.error"))
  }
  return mesonInfo
}

@Throws(MesonModelException::class)
internal fun parseMesonTargets(directory: Path, mesonInfo: MesonInfo): MesonIntroTargets {
  val targetsFile = mesonInfo.introspection.information.targetsFile
  // An empty or whitespace-only file name in meson-info.json falls back to intro-targets.json.
  val fileName = targetsFile.ifBlank { INTRO_TARGETS_FILE_NAME }

  val file = directory.resolve(fileName)
  return parseIntrospection(file)
}

@Throws(MesonModelException::class)
internal fun parseMesonCompilers(directory: Path, mesonInfo: MesonInfo): MesonIntroCompilers? {
  val compilersFile = mesonInfo.introspection.information.compilersFile
  val fileName = if (compilersFile.isNullOrBlank()) INTRO_COMPILERS_FILE_NAME else compilersFile

  val file = directory.resolve(fileName)
  // Unlike targets, a missing or unparsable compilers file gives null instead of an exception.
  return parseOptionalIntrospection(file)
}

private inline fun <reified T> parseIntrospection(file: Path): T {
  val json = readFile(file)
  return objectMapper.readValue(json, T::class.java)
}

// Any failure to read or parse the file yields null.
private inline fun <reified T> parseOptionalIntrospection(file: Path): T? {
  return try {
    val json = readFile(file)
    objectMapper.readValue(json, T::class.java)
  } catch (e: Exception) {
    null
  }
}

@Throws(MesonModelException::class)
private fun readFile(file: Path): String {
  try {
    return file.readText()
  }
  catch (ex: IOException) {
    throw MesonModelException(MesonBundle.message("model.cant.read.file.error", file.fileName), ex)
  }
}
