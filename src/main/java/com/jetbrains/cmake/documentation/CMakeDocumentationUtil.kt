package com.jetbrains.cmake.documentation

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorColorsUtil
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.ui.ColorUtil
import java.awt.Font
import java.nio.file.Files
import java.nio.file.Path

/** The Pygments token classes of the code samples in the pages, with the editor colours they are shown in. */
private val PYGMENTS_CLASSES: List<Pair<String, TextAttributesKey>> = listOf(
  "c" to DefaultLanguageHighlighterColors.LINE_COMMENT,
  "k" to DefaultLanguageHighlighterColors.KEYWORD,
  "nb" to DefaultLanguageHighlighterColors.KEYWORD,
  "nf" to DefaultLanguageHighlighterColors.FUNCTION_CALL,
  "nv" to DefaultLanguageHighlighterColors.LOCAL_VARIABLE,
  "s" to DefaultLanguageHighlighterColors.STRING,
  "m" to DefaultLanguageHighlighterColors.NUMBER,
  "p" to DefaultLanguageHighlighterColors.PARENTHESES,
  "o" to DefaultLanguageHighlighterColors.OPERATION_SIGN
)

/** Style rules for the highlighted code of the pages (".highlight .nf" and so on) in the colours of [scheme]; keys without a colour are left out. */
fun convertToPygments(scheme: EditorColorsScheme): String = buildString {
  for ((tokenClass, key) in PYGMENTS_CLASSES) {
    val attributes = scheme.getAttributes(key) ?: continue
    val color = attributes.foregroundColor ?: continue
    append(".highlight .").append(tokenClass).append(" { color: ").append(ColorUtil.toHtmlColor(color)).append(";")
    if (attributes.fontType and Font.BOLD != 0) append(" font-weight: bold;")
    if (attributes.fontType and Font.ITALIC != 0) append(" font-style: italic;")
    append(" }\n")
  }
}

/** The style rule for links, in the hyperlink colour of the current scheme; empty when the scheme has none. */
fun linkCss(): String {
  val color = EditorColorsUtil.getGlobalOrDefaultColorScheme().getAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES)?.foregroundColor
              ?: return ""
  return "a { color: ${ColorUtil.toHtmlColor(color)}; }\n"
}

/** The text of a documentation file; throws when it is missing or unreadable. */
fun readFile(path: Path): String = Files.readString(path)
