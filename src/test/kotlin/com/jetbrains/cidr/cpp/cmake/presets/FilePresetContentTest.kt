/*
 * Checks what FilePresetContent makes of a presets file's text. Line comments are cut while
 * newlines and "//" inside strings stay, leading bytes before the text are dropped, and a missing
 * file is reported. It also checks that a JSON parse error is turned into a problem with
 * zero-based line and column.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class FilePresetContentTest {
  @Test
  fun commentsAreCutButLinesAndStringsStay(@TempDir dir: Path) {
    val file = dir.resolve("CMakePresets.json")
    // These bytes come before the text. The expected data starts at '{', so they are not kept.
    val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    val text = "{ // top\n  \"url\": \"http://example//x\",\n// whole line\n  \"n\": 1 }\n"
    Files.write(file, bom + text.toByteArray())

    // Cutting a comment keeps its newline, so a whole-line comment leaves an empty line and line
    // numbers still match the file.
    assertEquals("{ \n  \"url\": \"http://example//x\",\n\n  \"n\": 1 }\n", FilePresetContent(file).data)
  }

  @Test
  fun aCommentHoldingSlashesIsCutWhole(@TempDir dir: Path) {
    val file = Files.writeString(dir.resolve("CMakePresets.json"), "{ \"n\": 1 } // see a//b\n")
    // The cut runs from the first "//" to the end of the line; a later "//" inside the comment
    // changes nothing.
    assertEquals("{ \"n\": 1 } \n", FilePresetContent(file).data)
  }

  @Test
  fun missingFileIsASchemaError(@TempDir dir: Path) {
    assertThrows<InvalidSchemaException> { FilePresetContent(dir.resolve("absent.json")).data }
  }

  @Test
  fun malformedJsonProblemPointsAtTheErrorZeroBased(@TempDir dir: Path) {
    val file = Files.writeString(dir.resolve("CMakePresets.json"), "{\n  \"version\": }\n")
    val cause = assertThrows<JsonParseException> { JsonParser.parseString(Files.readString(file)) }
    // A Project whose every method answers null, which is all asProblem needs here.
    val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project

    val problem = FileParsingException(file, cause).asProblem(project)

    assertEquals(1, problem.getLine())
    assertEquals(13, problem.getColumn()) // Gson names "line 2 column 14"
  }
}
