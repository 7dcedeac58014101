/*
 * Runs before the default Enter action in CMake files. It only acts when smart indent is on and
 * the caret sits at a line's end. It takes the last non-blank, non-comment leaf before the caret;
 * if that is the closing parenthesis of a listed command, it re-indents the line. It then moves
 * the caret to the line's new end and returns Default so normal Enter handling still runs.
 */
package com.jetbrains.cmake.editor

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.editorActions.EnterHandler.getLanguage
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate.Result.Continue
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate.Result.Default
import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegateAdapter
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.jetbrains.cmake.CMakeLanguage
import com.jetbrains.cmake.psi.CMakeCommandArguments
import com.jetbrains.cmake.psi.CMakeElementType
import com.jetbrains.cmake.psi.CMakeFile
import com.jetbrains.cmake.psi.CMakeTokenTypes.*

/**
 * When Enter is pressed at the end of a line holding a block-closing or branch command
 * (e.g. `endif()`, `else()`), re-indents that line and moves the caret to its end.
 */
class CMakeEnterAfterEndCommandHandler : EnterHandlerDelegateAdapter() {

  override fun preprocessEnter(
    file: PsiFile,
    editor: Editor,
    caretOffset: Ref<Int>,
    caretAdvance: Ref<Int>,
    dataContext: DataContext,
    originalHandler: EditorActionHandler?
  ): EnterHandlerDelegate.Result {
    if (file !is CMakeFile) return Continue
    if (getLanguage(dataContext) !is CMakeLanguage) return Continue
    if (!CodeInsightSettings.getInstance().SMART_INDENT_ON_ENTER) return Continue

    val caretOffsetValue = caretOffset.get()
    // Offset 0 has no preceding character, and caretOffsetValue - 1 below would be negative.
    if (caretOffsetValue == 0) return Continue

    val project = file.project
    val document = editor.document
    // Commits first so the PSI matches the document text before findElementAt and adjustLineIndent
    // read it.
    PsiDocumentManager.getInstance(project).commitDocument(document)
    val currentLine = document.getLineNumber(caretOffsetValue)
    val currentLineStart = document.getLineStartOffset(currentLine)
    val currentLineEnd = document.getLineEndOffset(currentLine)

    // check that cursor at the end of the line
    if (currentLineEnd > caretOffsetValue) return Continue

    // Starts at the character just before the caret and walks backward. For example, `endif() #
    // done` skips the comment and the space and lands on `)`.
    val anchor = findNonWhitespaceNonCommentElementAt(file, caretOffsetValue - 1, false)
    val anchorArguments = anchor?.let { findCMakeCommandArguments(it) }
    // The argument list's parent is the command element tested next. A null anywhere in this chain
    // fails that test, because null is not in the set.
    val anchorCommandCall = anchorArguments?.let { it.parent }

    if (anchorCommandCall?.elementType !in SUPPORTED_COMMAND_TYPES) return Continue

    val codeStyleManager = CodeStyleManager.getInstance(project)

    // Only the caret's line is re-indented; the range ends at the caret, which is the line end
    // here.
    codeStyleManager.adjustLineIndent(file, TextRange.create(currentLineStart, caretOffsetValue))

    // Reads the line end again because adjustLineIndent may add or remove leading whitespace.
    // Removing four spaces, for example, moves the end four characters left.
    val currentLineLastOffset = document.getLineEndOffset(currentLine)
    caretOffset.set(currentLineLastOffset)

    return Default
  }

  private companion object {
    /**
     * These commands close a block or open a branch; lines ending in any other command are left to
     * the default handler.
     */
    private val SUPPORTED_COMMAND_TYPES: Set<IElementType> = setOf(
      C_MAKE_END_FOREACH_COMMAND,
      C_MAKE_END_FUNCTION_COMMAND,
      C_MAKE_END_IF_COMMAND,
      C_MAKE_ELSE_IF_COMMAND,
      C_MAKE_ELSE_COMMAND,
      C_MAKE_END_MACRO_COMMAND,
      C_MAKE_END_WHILE_COMMAND)

    private fun findNonWhitespaceNonCommentElementAt(file: CMakeFile, offset: Int, forward: Boolean): PsiElement? =
      file.findElementAt(offset)?.let { skipWhitespaceAndComments(it, forward) }

    /**
     * Walks leaves one at a time in the chosen direction. Returns the first leaf that is not
     * whitespace, not a comment and not empty, or null when the file runs out.
     */
    private fun skipWhitespaceAndComments(element: PsiElement, forward: Boolean): PsiElement? =
      generateSequence(element) { if (forward) PsiTreeUtil.nextLeaf(it) else PsiTreeUtil.prevLeaf(it) }
        .filterNot { it is PsiWhiteSpace }
        .filterNot { it is PsiComment }
        .filterNot { it.textLength == 0 }
        .firstOrNull()

    private fun findCMakeCommandArguments(element: PsiElement): CMakeCommandArguments? = when {
      element is CMakeCommandArguments -> element
      // A leaf matches only if it is a `)` of a CMake element type whose parent is an argument
      // list; any other leaf yields null.
      element.elementType is CMakeElementType && element.text == ")" -> element.parent as? CMakeCommandArguments
      else -> null
    }
  }

}
