/*
 * Tests DVTColorThemeReader, which turns an Xcode colour theme plist into an editor colour scheme.
 * The theme helper first makes a made-up Xcode the selected one, then writes a theme with a
 * background, a selection colour, syntax colours and syntax fonts, one colour of which is
 * malformed. readScheme is expected to map syntax keys onto IDE attribute keys, turn float RGBA
 * strings into colours, and take font family and size from the font names. It is expected to
 * return null for a file that is not a plist.
 */
package com.jetbrains.cidr.xcode.settings

import com.intellij.idea.startApplication
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.EditorColors
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys
import com.jetbrains.cidr.xcode.XcodeSettingsBase
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.Font
import java.io.File

class DVTColorThemeReaderTest {
  private fun theme(dir: File, background: String): File {
    // an Xcode 15 bundle (not installed) for the theme file extension, unless another test set it first
    XMLPlistDriver().write(Plist().apply { put("CFBundleShortVersionString", "15.0") }, File(dir, "Xcode.app/Contents/version.plist"))
    // the settings of a selected (made-up) Xcode instead of the discovering ones
    startApplication(emptyList()).registerService("com.jetbrains.cidr.xcode.XcodeSettingsBase", "com.jetbrains.cidr.xcode.XcodeSettingsBase")
    XcodeSettingsBase.getInstance().setSelectedXcodePath(File(dir, "Xcode.app/Contents/Developer").path)

    // The extension comes from DVTCOLORTHEME, and the base name Night becomes part of the scheme
    // name.
    val file = File(dir, "Night.${DVTColorThemeReader.DVTCOLORTHEME}")
    XMLPlistDriver().write(Plist().apply {
      put("DVTSourceTextBackground", background)
      put("DVTSourceTextSelectionColor", "0 0 1 1")
      put("DVTSourceTextSyntaxColors", Plist().apply {
        put("xcode.syntax.plain", "0 0 0 1")
        put("xcode.syntax.keyword", "0.5 0 0.5 1")
        // This colour has only three components and no alpha; it is still expected to read as
        // green.
        put("xcode.syntax.comment", "0 0.5 0")
        // A malformed component, so the matching IDE key must end up with no colour.
        put("xcode.syntax.identifier.variable", "bad 0 0 1")
      })
      put("DVTSourceTextSyntaxFonts", Plist().apply {
        put("xcode.syntax.plain", "Menlo-Regular - 12.0")
        put("xcode.syntax.keyword", "Menlo-Bold - 12.0")
      })
    }, file)
    return file
  }

  @Test
  fun `theme colours, fonts and links are imported`(@TempDir dir: File) {
    val file = theme(dir, "1 1 1 1")
    val scheme = DVTColorThemeReader(file).readScheme()!!

    assertEquals("Xcode - Night", scheme.name)
    val keyword = scheme.getAttributes(DefaultLanguageHighlighterColors.KEYWORD)
    // Components are floats from 0 to 1 scaled to 0 to 255, so 0.5 becomes 128.
    assertEquals(Color(128, 0, 128), keyword.foregroundColor)
    assertEquals(Font.BOLD, keyword.fontType)
    assertEquals(Color.WHITE, scheme.getAttributes(HighlighterColors.TEXT).backgroundColor)
    assertEquals(Color.BLUE, scheme.getColor(EditorColors.SELECTION_BACKGROUND_COLOR))
    // "Menlo-Bold - 12.0" yields family Menlo and size 12, while the Bold style goes into the
    // keyword's font type.
    assertEquals(listOf("Menlo"), scheme.fontPreferences.realFontFamilies)
    assertEquals(12, scheme.fontPreferences.getSize("Menlo"))
    // an unparsable colour gives no colour; linked keys take the colour of their source
    assertNull(scheme.getAttributes(OCHighlightingKeys.INSTANCE_VARIABLE).foregroundColor)
    assertEquals(Color(0, 128, 0), scheme.getAttributes(DefaultLanguageHighlighterColors.BLOCK_COMMENT).foregroundColor)
    // LABEL has no colour of its own in the theme and is expected to take the keyword colour.
    assertEquals(Color(128, 0, 128), scheme.getAttributes(OCHighlightingKeys.LABEL).foregroundColor)
  }

  @Test
  fun `an unreadable theme gives no scheme`(@TempDir dir: File) {
    val file = theme(dir, "0 0 0 1")
    // The file is overwritten after the helper writes it, so the bundle setup matches the first
    // test and only the file content differs.
    file.writeText("not a plist")
    assertNull(DVTColorThemeReader(file).readScheme())
  }
}
