/*
 * Exercises template macro substitution and the identifier formats it relies on. Each test that
 * calls substituteMacros or copyContent first starts the application and opens a project on a
 * temporary directory, since both calls take a project. The BuildSettingFormat checks at the end
 * are plain static calls.
 */
package com.jetbrains.cidr.xcode.templates

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class XcodeTemplateUtilTest {
  @Test
  fun `substitutes macros in both marker forms, applying the named format`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val macros = mapOf("PRODUCTNAME" to "My App 2", "ORGANIZATIONNAME" to "Acme")

    // Both marker styles, triple underscores and guillemets, are filled from the same map, whose
    // keys carry no markers.
    assertEquals("// My App 2 by Acme", XcodeTemplateUtil.substituteMacros(project, "// ___PRODUCTNAME___ by «ORGANIZATIONNAME»", macros, null))
    // A name after a colon selects a format: identifier turns spaces into underscores, so 'My App
    // 2' becomes 'My_App_2'.
    assertEquals("My_App_2.h", XcodeTemplateUtil.substituteMacros(project, "___PRODUCTNAME:identifier___.h", macros, null))
    // A macro mapped to null is rejected with IllegalArgumentException instead of being written as
    // empty text.
    assertThrows<IllegalArgumentException> {
      XcodeTemplateUtil.substituteMacros(project, "___MISSING___", mapOf("MISSING" to null), null)
    }
  }

  @Test
  fun `a dollar sign or backslash in a macro value is written as it is`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The value holds a dollar sign and a backslash, characters that regex replacement strings
    // treat as group references and escapes. The expected text keeps both unchanged.
    val macros = mapOf("ORGANIZATIONNAME" to "Cash \$ Carry \\ Co")
    assertEquals("// Copyright Cash \$ Carry \\ Co", XcodeTemplateUtil.substituteMacros(project, "// Copyright ___ORGANIZATIONNAME___", macros, null))
  }

  @Test
  fun `a copied file named with a space gets an identifier for its base name`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The template uses a base-name macro that the empty macro map does not supply, so its value
    // has to come from the destination file's name.
    val src = dir.resolve("t.h").toFile().apply { writeText("@interface ___FILEBASENAMEASIDENTIFIER___") }
    val dst = dir.resolve("My App.h").toFile()
    XcodeTemplateUtil.copyContent(project, src, dst, HashMap(), null)
    // 'My App.h' has base name 'My App', which becomes the identifier 'My_App'.
    assertEquals("@interface My_App", dst.readText())
  }

  @Test
  fun `formats identifiers the way Xcode's macro formats do`() {
    // With true as the third argument a leading digit gets an underscore prefix, so '1st App'
    // gives '_1st_App'. With '-' and false, dots survive and only the space becomes a hyphen.
    assertEquals("_1st_App", BuildSettingFormat.escape("1st App", '_', true, false))
    assertEquals("com.acme.My-App", BuildSettingFormat.escape("com.acme.My App", '-', false, false))
    // rfc1034identifier turns the dot into a hyphen too, so 'My App 2.0' gives 'My-App-2-0'. XML
    // escapes the ampersand, and an unknown format name returns the text unchanged.
    assertEquals("My-App-2-0", BuildSettingFormat.convert("My App 2.0", "rfc1034identifier"))
    assertEquals("a &amp; b", BuildSettingFormat.convert("a & b", "XML"))
    assertEquals("as is", BuildSettingFormat.convert("as is", "unknown"))
  }
}
