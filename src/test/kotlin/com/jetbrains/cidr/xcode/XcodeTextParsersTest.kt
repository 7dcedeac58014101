/*
 * Checks StringsParser and XCConfigParser. StringsParser turns key-value text into pairs.
 * XCConfigParser reads an xcconfig file and the files it includes into one map of settings,
 * resolving includes relative to the folders involved.
 */
package com.jetbrains.cidr.xcode

import com.intellij.openapi.util.Couple
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class XcodeTextParsersTest {
  @Test
  fun `strings file pairs, skipping comments and keeping escaped characters`() {
    // The value's escaped quotes come out unescaped. The // line is skipped, and the trailing
    // "lone" key, which has no value, gives no pair.
    val text = "/* title */ \"hello\" = \"Hello \\\"you\\\"\";\n// \"skipped\" = \"no\";\n\"bye\" = \"Bye\";\n\"lone\""
    assertEquals(listOf(Couple.of("hello", "Hello \"you\""), Couple.of("bye", "Bye")), StringsParser.parse(text))
  }

  @Test
  fun `xcconfig with includes, comments, bracketed keys and an include cycle`(@TempDir dir: File) {
    File(dir, "shared").mkdirs()
    // Base.xcconfig includes Project.xcconfig back, which forms an include cycle; the parse still
    // finishes with a result.
    File(dir, "shared/Base.xcconfig").writeText("SDKROOT = iphoneos\nOTHER = base\n#include \"Project.xcconfig\"\n")
    // The optional #include? names a missing file, and "= nokey" has no key; neither adds an
    // entry.
    File(dir, "Project.xcconfig").writeText(
      "#include \"shared/Base.xcconfig\"\n#include? \"Missing.xcconfig\"\n" +
      "OTHER = project // overrides\nARCHS[sdk=iphonesimulator*] = x86_64;\nDEFS = \"A=1\" B\n= nokey\n")
    val base = LocalFileSystem.getInstance().findFileByIoFile(dir)!!
    val answer = XCConfigParser.parseFile(base, base.findChild("Project.xcconfig"))

    assertEquals("iphoneos", answer["SDKROOT"])
    // Project's own OTHER line comes after the include of Base, so its value wins, and the //
    // comment is removed.
    assertEquals("project", answer["OTHER"])
    // The bracketed condition stays part of the key, and the trailing semicolon is removed from
    // the value.
    assertEquals("x86_64", answer["ARCHS[sdk=iphonesimulator*]"])
    assertEquals("\"A=1\" B", answer["DEFS"])
    // Four keys in all: SDKROOT, OTHER, ARCHS with its condition, and DEFS.
    assertEquals(4, answer.size)
  }
}
