/*
 * Assigns highlighting colors to CMake arguments, quotes and variable names through the shared
 * highlight helper. The checks run in a fixed order and each match returns, so the first match
 * wins. The order is string content, then numeric names, then reserved variable names, then, for
 * plain arguments, a keyword of the enclosing command, a property or a reserved literal. Elements
 * that match none of these get no annotation.
 */
package com.jetbrains.cmake.highlighting

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.util.elementType
import com.jetbrains.cmake.colors.CMakeHighlightingKeys
import com.jetbrains.cmake.completion.contributors.providers.CMakeKnownLiteralsProvider
import com.jetbrains.cmake.documentation.isProperty
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeElement
import com.jetbrains.cmake.psi.CMakeRoutine
import com.jetbrains.cmake.psi.CMakeTokenTypes
import com.jetbrains.cmake.psi.CMakeVariableName
import com.jetbrains.cmake.psi.util.CMakePsiUtils

internal class CMakeHighlighterAnnotator : Annotator, DumbAware {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    if (element is LeafElement) {
      // String content is colored leaf by leaf: a LITERAL token counts only when its parent is a
      // C_MAKE_LITERAL inside a string-like argument, and a QUOTE only when its direct parent is
      // such an argument.
      if (element.elementType == CMakeTokenTypes.LITERAL && element.parent.elementType == CMakeTokenTypes.C_MAKE_LITERAL && element.parent.parent.isStringLikeArgument() ||
          element.elementType == CMakeTokenTypes.QUOTE && element.parent.isStringLikeArgument()) {
        highlight(holder, CMakeHighlightingKeys.TA_ARGUMENT_STRING)
        return
      }
    }
    // String-like arguments are skipped here, so their leaves keep only the string color from the
    // branch above.
    if (element is CMakeVariableName || element is CMakeArgument && !element.isStringLikeArgument()) {
      if (CMakeKnownLiteralsProvider.isNumeric((element as PsiNamedElement).name)) {
        highlight(holder, CMakeHighlightingKeys.TA_ARGUMENT_NUMERIC)
        return
      }
    }
    if (element is CMakeVariableName) {
      if (CMakeKnownLiteralsProvider.isReserved(element.name)) {
        highlight(holder, CMakeHighlightingKeys.TA_ARGUMENT_LITERAL_GENERAL)
        return
      }
    }
    // Only plain arguments that hold a literal reach the keyword, property and reserved-literal
    // checks, which are tried in that order.
    if (element is CMakeArgument && !element.isStringLikeArgument() && element.cMakeLiteral != null) {

      // A keyword in a command ?
      val commandName = element.parent?.parent
      if (commandName is CMakeCommand || commandName is CMakeRoutine) {
        val commandNameString = CMakePsiUtils.findCommandName(commandName as CMakeElement)
        // Both commands and routines qualify; a null command name skips the keyword check and
        // falls through to the property check.
        if (commandNameString != null && isKeywordInCommand(commandNameString, element.cMakeLiteral!!)) {
          highlight(holder, CMakeHighlightingKeys.TA_ARGUMENT_KEYWORD)
          return
        }
      }

      // A standard property referenced somewhere ?
      if (element.isProperty()) {
        highlight(holder, CMakeHighlightingKeys.TA_ARGUMENT_PROPERTY_GENERAL)
        return
      }

      // Just a literal (but still something CMake knows about as a known literal) ?
      if (CMakeKnownLiteralsProvider.isReserved(element.name)) {
        highlight(holder, CMakeHighlightingKeys.TA_ARGUMENT_LITERAL_GENERAL)
        return
      }
    }
  }
}
