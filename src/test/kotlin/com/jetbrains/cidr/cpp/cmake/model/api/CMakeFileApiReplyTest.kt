/*
 * Checks the file API readers against two kinds of input. One test builds a real source tree and
 * build directory, drops empty query files, runs cmake, finds the reply files through the newest
 * index, and passes them to readCacheV2, readFilesV1, readToolchainsV1 and readFileSets. The other
 * tests pass hand-made JSON to the logger scope chain and to readFileSets. The live test is
 * skipped, not failed, when cmake cannot be started, times out or exits non-zero.
 */
package com.jetbrains.cidr.cpp.cmake.model.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jetbrains.cidr.cpp.cmake.model.CMakeCacheFileParser
import com.jetbrains.cidr.cpp.cmake.model.CMakeVariable
import com.jetbrains.cidr.cpp.cmake.model.api.model.FileSet
import com.jetbrains.cidr.cpp.cmake.model.api.model.readCacheV2
import com.jetbrains.cidr.cpp.cmake.model.api.model.readFileSets
import com.jetbrains.cidr.cpp.cmake.model.api.model.readFilesV1
import com.jetbrains.cidr.cpp.cmake.model.api.model.readToolchainsV1
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Runs cmake on a tiny project with file API queries and reads the reply it writes. */
class CMakeFileApiReplyTest {
  @Test
  fun readsTheReplyCMakeWrites(@TempDir dir: Path) {
    // The sources go in their own subdirectory so the build directory beside them stays out of the
    // source tree.
    val source = Files.createDirectories(dir.resolve("src"))
    Files.writeString(source.resolve("tiny.c"), "int tiny(void) { return 1; }\n")
    Files.writeString(source.resolve("CMakeLists.txt"), """
      cmake_minimum_required(VERSION 3.23)
      project(tiny C)
      set(CMAKE_CONFIGURATION_TYPES "Debug;Release" CACHE STRING "Configurations" FORCE)
      add_library(tiny STATIC tiny.c)
      """.trimIndent())
    val build = dir.resolve("build")
    val query = Files.createDirectories(build.resolve(".cmake/api/v1/query"))
    // The query files must exist before cmake runs. Each empty file named after an object kind
    // asks cmake to write that reply. None of the four can be dropped, because each is read below.
    listOf("codemodel-v2", "cache-v2", "cmakeFiles-v1", "toolchains-v1").forEach { Files.createFile(query.resolve(it)) }
    // An assumption aborts the test as skipped, so a machine without a working cmake reports no
    // failure.
    assumeTrue(runCMake(source, build), "cmake is not available")

    val replyDir = build.resolve(".cmake/api/v1/reply")
    // Paths compare by their string, so the lexically greatest index-* file is taken. If cmake
    // wrote no index, maxOf throws and the test fails here instead of being skipped.
    val index = Files.list(replyDir).use { files -> files.filter { it.fileName.toString().startsWith("index-") }.toList().maxOf { it } }
    // The index's "reply" object maps each query kind to an entry whose jsonFile names a file
    // relative to the reply directory.
    val reply = load(index).getAsJsonObject("reply")
    // A kind missing from the reply makes this lookup fail, so every queried kind must have been
    // answered.
    fun replyFile(kind: String) = load(replyDir.resolve(reply.getAsJsonObject(kind).get("jsonFile").asString))
    val logger = CMakeApiFailLogger()

    // getValue throws if the cache lacks the variable. The project forces it into the cache with
    // FORCE, so it is always present after configure.
    val types = readCacheV2(replyFile("cache-v2"), logger).variables.getValue("CMAKE_CONFIGURATION_TYPES")
    assertEquals(CMakeVariable.Type.STRING, types.type)
    // The raw value is the CMake list "Debug;Release"; splitting on ';' gives the two names in
    // order.
    assertEquals(listOf("Debug", "Release"), CMakeCacheFileParser.parseListValue(types.value!!))

    val files = readFilesV1(replyFile("cmakeFiles-v1"), logger)
    // Inputs are keyed by path relative to the source directory. The project's own CMakeLists.txt
    // must not be flagged isCMake, while at least one descriptor must be.
    assertFalse(files.inputs.getValue("CMakeLists.txt").isCMake)
    assertTrue(files.descriptors.any { it.isCMake })

    // single() fails on zero or several matches. The project enables only C, so exactly one C
    // toolchain is expected.
    val c = readToolchainsV1(replyFile("toolchains-v1"), logger).toolchains.single { it.language == "C" }
    assertNotNull(c.compiler.id)
    // Extensions are listed without a leading dot.
    assertTrue("c" in c.sourceFileExtensions)

    // File sets come with codemodel 2.5 (CMake 3.26); a target without them has none.
    val configuration = replyFile("codemodel-v2").getAsJsonArray("configurations")[0].asJsonObject
    // The project defines one target, so the first entry of the first configuration is tiny.
    val target = load(replyDir.resolve(configuration.getAsJsonArray("targets")[0].asJsonObject.get("jsonFile").asString))
    // Only the no-file-sets case is asserted; a reply that has fileSets is not checked here.
    if (!target.has("fileSets")) assertTrue(readFileSets(target, logger).isEmpty())
  }

  @Test
  fun missingMembersFailWithTheScopesTheyWereReadIn() {
    // The parent pushes "build" before the child is made.
    val logger = CMakeApiFailLogger().apply { pushScope("build") }
    val child = CMakeApiFailLogger(logger).apply { pushScope("target-tiny.json") }
    // The parent pops its scope before the failure, yet the expected message still names "build".
    // The child must therefore keep the parent scope it started with.
    logger.popScope()

    val e = assertThrows<CMakeApiException> { CMakeApiJsonUtils.getJsonArray(JsonObject(), "sources", child) }
    // Scopes read outer to inner, are joined by " > " and are wrapped in "(in ...)".
    assertEquals("no 'sources' array found (in build > target-tiny.json)", e.message)
  }

  @Test
  fun fileSetsKeepReplyOrderAndUnknownTypesStay() {
    val target = JsonParser.parseString("""{"fileSets": [
      {"name": "m", "type": "CXX_MODULES", "baseDirectories": ["src"]},
      {"name": "x", "type": "SOMETHING_NEW", "baseDirectories": []},
      {"name": "HEADERS", "type": "HEADERS", "baseDirectories": ["include", "gen/include"]}]}""").asJsonObject

    val fileSets = readFileSets(target, CMakeApiFailLogger())

    // An unrecognised type string becomes UNKNOWN and keeps its place, so the three results line
    // up with the three entries in order.
    assertEquals(listOf(FileSet.FileSetType.CXX_MODULES, FileSet.FileSetType.UNKNOWN, FileSet.FileSetType.HEADERS), fileSets.map { it.type })
    // Base directories keep the order they have in the reply.
    assertEquals(listOf("include", "gen/include"), fileSets[2].baseDirectories)
  }

  private fun load(file: Path): JsonObject = JsonParser.parseString(Files.readString(file)).asJsonObject

  /**
   * Returns true only when cmake exits with 0 within two minutes. A missing executable surfaces as
   * an IOException, which gives false.
   */
  private fun runCMake(source: Path, build: Path): Boolean = try {
    // The log file lives in the build directory, which already exists because the query directory
    // was created inside it.
    val process = ProcessBuilder("cmake", "-S", source.toString(), "-B", build.toString(), "-G", "Unix Makefiles")
      .redirectErrorStream(true).redirectOutput(build.resolve("cmake.log").toFile()).start()
    // waitFor returns false on timeout. The && then skips exitValue, which would throw for a
    // process still running.
    process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0
  }
  catch (e: java.io.IOException) {
    // Only IOException is mapped to false; any other exception still fails the test.
    false
  }
}
