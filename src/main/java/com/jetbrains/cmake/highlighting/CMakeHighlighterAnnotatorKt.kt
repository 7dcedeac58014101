/*
 * Shared helpers for the annotators: a keyword lookup for built-in commands, and applying a color
 * key as an INFORMATION annotation.
 */
@file:JvmName("CMakeHighlighterAnnotatorKt")

package com.jetbrains.cmake.highlighting

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.text.StringUtil
import com.jetbrains.cmake.docsInfo.CMakeDocsInfoProvider
import com.jetbrains.cmake.psi.CMakeLiteral

internal fun isKeywordInCommand(commandName: String, element: CMakeLiteral): Boolean {
  val normalizedCommandName = StringUtil.toLowerCase(commandName)
  // The command name is lowercased before the lookup, but the literal text is compared unchanged;
  // a command missing from the table gives false.
  val keywords = CMakeDocsInfoProvider.getInstance().keywordsForBuiltInCommands.get(normalizedCommandName) ?: return false
  return keywords.contains(element.text)
}

internal fun highlight(holder: AnnotationHolder, textAttributesKey: TextAttributesKey) {
  if (ApplicationManager.getApplication().isUnitTestMode) {
    val externalName = textAttributesKey.getExternalName()
    val severity = HighlightSeverity.INFORMATION
    // In unit tests the message is the key's external name after its last dot; with no dot,
    // lastIndexOf gives -1 and the whole name is kept.
    holder.newAnnotation(severity, externalName.substring(externalName.lastIndexOf(".") + 1))
      .textAttributes(textAttributesKey).create()
  }
  else {
    holder.newSilentAnnotation(HighlightSeverity.INFORMATION).textAttributes(textAttributesKey).create()
  }
}
