/*
 * Highlights matching preprocessor directives around the caret through the clangd-based service.
 * collectRanges runs off the UI thread and stores the matches as offset pairs in myRanges.
 * doApplyInfoToEditor then runs on the UI thread, replacing earlier highlighters with one per
 * range. Highlighters are tracked in the editor's user data, so handlers on the same editor share
 * them.
 */
package com.jetbrains.cidr.lang.highlighting

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge

class ClangPPHighlightingHandler(
  private val myProject: Project,
  private val myEditor: Editor,
  private val myCodeInsightSettings: CodeInsightSettings = CodeInsightSettings.getInstance()
) {
  companion object {
    private val BRACE_HIGHLIGHTERS_IN_EDITOR_KEY = Key.create<MutableList<RangeHighlighter>>("ClangPPHighlightingHandler.BRACE_HIGHLIGHTERS_IN_EDITOR_KEY")
    /**
     * One layer above the selection, so the highlight is drawn over selected text.
     */
    const val LAYER = HighlighterLayer.SELECTION + 1
  }

  private var myRanges = emptyList<Pair<Int, Int>>()

  fun collectRanges() {
    ApplicationManager.getApplication().assertIsNonDispatchThread()

    val file = myEditor.virtualFile
    // Returns early and leaves myRanges unchanged when clangd is disallowed, the file is
    // unsupported, brace highlighting is off or the registry flag is unset.
    if (!ClangUtils.isClangdAllowed(myProject) || !ClangdBridge.isSupported(myProject, file)
        || !myCodeInsightSettings.HIGHLIGHT_BRACES
        || !Registry.`is`("com.jetbrains.cidr.lang.highlighting.ClangPPMatchingHighlighter.enable")) {
      return
    }

    val service = ClangLanguageServiceProvider.getOrStart(myProject) ?: return

    val document = myEditor.document
    // Lines and characters are used as reported, with no 1-offset, and a null result empties
    // myRanges.
    service.matchPP(file, myEditor.caretModel.offset) { res ->
      myRanges = res.waitForResult()?.map {
        // Both ends are computed from the start line's offset, so each range must stay on one
        // line.
        assert(it.start.line == it.end.line)

        val lineStart = document.getLineStartOffset(it.start.line)
        Pair(lineStart + it.start.character, lineStart + it.end.character)
      } ?: emptyList()
    }
  }

  fun doApplyInfoToEditor() {
    ApplicationManager.getApplication().assertIsDispatchThread()
    clearHighlights()

    for (range in myRanges) {
      val directiveHighlighter = myEditor.markupModel.addRangeHighlighter(
        CodeInsightColors.MATCHED_BRACE_ATTRIBUTES,
        range.first, range.second,
        LAYER,
        HighlighterTargetArea.EXACT_RANGE
      )
      // Non-greedy ends stop text typed at either edge from extending the highlight.
      directiveHighlighter.isGreedyToLeft = false
      directiveHighlighter.isGreedyToRight = false
      highlightersList.add(directiveHighlighter)
    }
  }

  /**
   * Created lazily on first access, so clearHighlights also disposes highlighters added by an
   * earlier handler on this editor.
   */
  private val highlightersList: MutableList<RangeHighlighter>
    get() {
      var highlighters = myEditor.getUserData(BRACE_HIGHLIGHTERS_IN_EDITOR_KEY)
      if (highlighters == null) {
        highlighters = ArrayList()
        myEditor.putUserData(BRACE_HIGHLIGHTERS_IN_EDITOR_KEY, highlighters)
      }

      return highlighters
    }

  fun clearHighlights() {
    val highlighters = highlightersList
    for (highlighter in highlighters) {
      highlighter.dispose()
    }
    highlighters.clear()
  }
}
