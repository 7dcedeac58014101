/*
 * Checks that AppleFileTypeManager builds its file types from the spec files in the Specifications
 * directory of the selected Xcode's iPhoneOS platform, and answers queries by extension, file name
 * pattern and identifier. Each test first selects a made-up Xcode with an iOS SDK in a temporary
 * directory. It then reloads the SDK manager and writes spec files. Only after that does it create
 * a fresh manager and query it. The first test writes XML plists whose root is a dictionary. The
 * second writes ASCII plists by hand, some with an array root. In both tests, entries whose Type
 * is not FileType give no file type.
 */
package com.jetbrains.cidr.frameworks

import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import com.jetbrains.cidr.xcode.selectMadeUpXcodeWithIosSdk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class AppleFileTypeManagerTest {
  @Test
  fun typesOfThePlatformSpecsAreFoundByPatternExtensionAndId(@TempDir dir: File) {
    selectMadeUpXcodeWithIosSdk(dir)
    // Reloads right after the selection, so the SDK manager reads its SDKs again from the made-up
    // Xcode.
    com.jetbrains.cidr.xcode.frameworks.AppleSdkManager.getInstance().reload()
    val specs = File(dir, "Xcode.app/Contents/Developer/Platforms/iPhoneOS.platform/Developer/Library/Xcode/Specifications")
    // Builds one spec dictionary from key/value pairs.
    fun spec(vararg entries: Pair<String, Any>) = Plist(mapOf(*entries))
    // The root dictionary maps names to specs. The h type sets no IsTextFile of its own and is
    // BasedOn the c type. The make type has no extension, only a FilenamePatterns entry.
    XMLPlistDriver().write(Plist(mapOf(
      "c" to spec("Identifier" to "sourcecode.c.c", "Extensions" to listOf("c"), "IsTextFile" to true),
      "h" to spec("Identifier" to "sourcecode.c.h", "BasedOn" to "sourcecode.c.c", "Extensions" to listOf("h")),
      "make" to spec("Identifier" to "sourcecode.make", "FilenamePatterns" to listOf("Makefile*"), "IsTextFile" to true))),
                           File(specs, "Types.pbfilespec"))
    // an .xcspec gives only its FileType specs
    XMLPlistDriver().write(spec("Identifier" to "com.apple.product-type.tool", "Type" to "ProductType", "Extensions" to listOf("tool")),
                           File(specs, "Products.xcspec"))

    val manager = AppleFileTypeManager()
    assertTrue(manager.isHeaderFile("a.h"))
    assertTrue(manager.isTextFile("a.h"), "inherited from the type it is based on")
    assertTrue(manager.isSourceCodeFile("main.c"))
    assertEquals("sourcecode.make", manager.getSuitableFileTypeIdByFilename("Makefile.am"))
    // An extension no spec names yields "file." plus the extension, so report.xyz gives file.xyz.
    assertEquals("file.xyz", manager.getSuitableFileTypeIdByFilename("report.xyz"))
    // A name with no extension that matches no pattern falls back to "text".
    assertEquals("text", manager.getSuitableFileTypeIdByFilename("README"))
    // The ProductType entry from the .xcspec is not registered. Its "tool" extension therefore
    // does not make a.tool a source file either.
    assertNull(manager.findFileTypeById("com.apple.product-type.tool"))
    assertFalse(manager.isSourceCodeFile("a.tool"))
  }

  @Test
  fun `array-rooted ASCII spec files give their types as dictionary-rooted ones do`(@TempDir dir: File) {
    selectMadeUpXcodeWithIosSdk(dir)
    com.jetbrains.cidr.xcode.frameworks.AppleSdkManager.getInstance().reload()
    val specs = File(dir, "Xcode.app/Contents/Developer/Platforms/iPhoneOS.platform/Developer/Library/Xcode/Specifications")
    // File.writeText does not create missing parent directories, so the directory is made first.
    specs.mkdirs()
    // An ASCII plist that starts with a comment line, with an array of two type dictionaries as
    // its root.
    File(specs, "Standard.pbfilespec").writeText("// a list of types\n( { Identifier = sourcecode.c.c; Extensions = (c); },\n" +
                                                 "  { Identifier = sourcecode.c.h; Extensions = (h); IsTextFile = YES; } )\n")
    // Of the two entries in this array, only the FileType one should become a file type.
    File(specs, "Mixed.xcspec").writeText("( { Identifier = sourcecode.swift; Type = FileType; Extensions = (swift); },\n" +
                                          "  { Identifier = com.apple.product-type.tool; Type = ProductType; Extensions = (tool); } )")
    // A dictionary-rooted ASCII spec. The pattern is quoted because it contains *.
    File(specs, "Make.xcspec").writeText("{ Identifier = sourcecode.make; Type = FileType; FilenamePatterns = (\"Makefile*\"); }")

    val manager = AppleFileTypeManager()
    assertEquals("sourcecode.c.c", manager.getSuitableFileTypeIdByFilename("main.c"))
    assertTrue(manager.isTextFile("a.h"))
    assertEquals("sourcecode.swift", manager.getSuitableFileTypeIdByFilename("main.swift"))
    // The bare name Makefile matches "Makefile*" with an empty tail.
    assertEquals("sourcecode.make", manager.getSuitableFileTypeIdByFilename("Makefile"))
    assertNull(manager.findFileTypeById("com.apple.product-type.tool"))
  }
}
