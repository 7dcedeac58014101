/*
 * Checks MesonIntrospection.parse, which reads meson-info.json from a directory and then the
 * introspection files it lists. Two tests feed it hand-written JSON. One checks how targets,
 * sources and compilers map to the model's types, and the other checks each input it refuses. The
 * last test parses what a real meson setup wrote.
 */
package com.jetbrains.cidr.meson.project.resolver.model

import com.intellij.openapi.util.Version
import com.jetbrains.cidr.meson.project.resolver.MesonModelException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText

class MesonIntrospectionTest {
  /**
   * Builds meson-info.json with the given introspection version and error flag. major is the
   * version string's first character, so "2.0.0" gives 2. The meson_version block is fixed.
   */
  private fun info(version: String = "1.0.0", error: Boolean = false) =
    """{"meson_version": {"full": "1.0.1", "major": 1, "minor": 0, "patch": 1},
        "introspection": {"version": {"full": "$version", "major": ${version[0]}, "minor": 0, "patch": 0},
          "information": {"targets": {"file": "intro-targets.json", "updated": true}}},
        "error": $error}"""

  /**
   * app has a compiled source entry and a linker-only entry with no language; lib uses a language
   * the model has no constant for.
   */
  private val targets =
    """[{"name": "app", "id": "app@exe", "type": "executable", "filename": ["/b/app"],
         "target_sources": [{"language": "cpp", "compiler": ["ccache", "c++"], "parameters": ["-O2"],
                             "sources": ["/s/main.cpp"], "generated_sources": []},
                            {"linker": ["c++"], "parameters": []}]},
        {"name": "lib", "id": "lib@sta", "type": "static library", "filename": ["/b/liblib.a"],
         "target_sources": [{"language": "zig", "compiler": ["zig"], "parameters": [], "sources": ["/s/l.zig"]}]}]"""

  @Test
  fun parsesTargetsAndCompilers(@TempDir dir: Path) {
    dir.resolve("meson-info.json").writeText(info())
    dir.resolve("intro-targets.json").writeText(targets)
    // Compilers are keyed by language inside host; build is left empty.
    dir.resolve("intro-compilers.json").writeText(
      """{"host": {"c": {"id": "gcc", "exelist": ["cc"]}, "cuda": {"id": "nvcc", "exelist": ["nvcc"]}}, "build": {}}""")

    val introspection = MesonIntrospection.parse(dir)

    // Targets keep the order of the file.
    val (app, lib) = introspection.targets.targets
    assertEquals(MesonTargetType.Executable, app.type)
    assertEquals(listOf("/b/app"), app.outputFiles)
    assertEquals(MesonIntroLanguage.CPP, app.sources[0].language)
    assertEquals(listOf("ccache", "c++"), app.sources[0].compilerCommand)
    // The linker entry has no language, so it reads as Unknown.
    assertEquals(MesonIntroLanguage.Unknown, app.sources[1].language)
    assertEquals(MesonTargetType.StaticLibrary, lib.type)
    // An unrecognised language name is kept as Other with its text.
    assertEquals(MesonIntroLanguage.Other("zig"), lib.sources[0].language)
    assertEquals(MesonCompilerId.Gcc, introspection.compilers!!.compilers[MesonIntroLanguage.C]!!.id)
    assertEquals(MesonCompilerId.Nvcc, introspection.compilers!!.compilers[MesonIntroLanguage.CUDA]!!.id)
  }

  @Test
  fun rejectsWhatCannotBeRead(@TempDir dir: Path) {
    // The steps share dir and build on one another; here meson-info.json does not exist yet.
    dir.resolve("intro-targets.json").writeText(targets)
    assertThrows<MesonModelException> { MesonIntrospection.parse(dir) }

    dir.resolve("meson-info.json").writeText(info(version = "2.0.0"))
    val unsupported = assertThrows<MesonModelException> { MesonIntrospection.parse(dir) }
    assertEquals("Unsupported Meson introspection version 2.0.0, expected 1.0.0", unsupported.message)

    dir.resolve("meson-info.json").writeText(info(error = true))
    // A meson-info.json flagged as error is refused even when its version is supported.
    assertThrows<MesonModelException> { MesonIntrospection.parse(dir) }

    dir.resolve("meson-info.json").writeText(info())
    dir.resolve("intro-compilers.json").writeText("not json")
    // A compilers file that is not JSON leaves compilers null, while the targets still parse.
    assertNull(MesonIntrospection.parse(dir).compilers)

    // A blank language name is refused.
    assertThrows<MesonModelException> { parseLanguageName(" ") }
  }

  @Test
  fun introspectsARealProject(@TempDir dir: Path) {
    val meson = System.getenv("PATH").split(File.pathSeparator).map { File(it, "meson") }.firstOrNull { it.canExecute() }
    assumeTrue(meson != null, "meson is not installed")
    dir.resolve("meson.build").writeText("project('tiny', 'c')\nexecutable('app', 'main.c')\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    val process = ProcessBuilder(meson!!.path, "setup", "build").directory(dir.toFile()).redirectErrorStream(true).start()
    // Output is drained before waiting so meson cannot block on a full pipe.
    process.inputStream.readAllBytes()
    assumeTrue(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0, "meson setup failed")

    val introspection = MesonIntrospection.parse(dir.resolve("build/meson-info"))

    val app = introspection.targets.targets.single()
    assertEquals("app", app.name)
    assertEquals(MesonTargetType.Executable, app.type)
    assertEquals(MesonIntroLanguage.C, app.sources.first().language)
    // Both sides go through toRealPath, so a temporary directory reached through a symlink still
    // compares equal.
    assertEquals(listOf(dir.resolve("main.c").toRealPath().toString()), app.sources.first().sourceFiles.map { Path.of(it).toRealPath().toString() })
  }
}
