/*
 * Turns the C++ unit-test highlighters sent by the backend into run gutter icons in the editor.
 * accept claims only CppUnitTestHighlighter models. initialize reports the test's range to
 * CidrHighlighterNotifierService, builds a run line marker with executor actions, and installs a
 * renderer whose icon follows the test's current state. move rebuilds the model at new offsets,
 * and compare delegates to HighlighterModelAgnosticComparator.
 */
package com.jetbrains.cidr.radler.testing

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.execution.lineMarker.RunLineMarkerProvider
import com.intellij.openapi.editor.markup.MarkupEditorFilterFactory
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.refactoring.suggested.range
import com.jetbrains.cidr.execution.testing.CidrHighlighterNotifierService
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.IProtocolHighlighterModelHandler
import com.jetbrains.rdclient.daemon.util.HighlighterModelAgnosticComparator
import com.jetbrains.rider.model.CppUnitTestHighlighter
import javax.swing.Icon

class RadTestGutterHandler(val project: Project, val file: PsiFile) : IProtocolHighlighterModelHandler {
  override fun accept(model: HighlighterModel): Boolean = model is CppUnitTestHighlighter

  override fun initialize(model: HighlighterModel, highlighter: RangeHighlighter) {
    model as? CppUnitTestHighlighter ?: return
    // Highlighters with no test, or whose framework plugin is disabled, get no marker and no
    // notification.
    if (model.test == null || !isRadFrameworkPluginEnabled(model.test!!.framework)) return

    val cidrTestPath = RadTestElement.getCidrTestPath(model.test!!)
    // Listeners learn that a marker exists for this test path at the highlighter's range before
    // the icon is built.
    CidrHighlighterNotifierService.getInstance(project).fireLineMarkCreated(cidrTestPath, highlighter.range!!)

    val icon = TestLineMarkerContributor.getTestStateIcon(cidrTestPath, project)
    val lineMarker = RunLineMarkerProvider.createLineMarker(
      RadTestPsiElement(file, model.test!!, highlighter.range!!),
      icon,
      listOf(RunLineMarkerContributor.withExecutorActions(icon))
    )
    // The gutter icon follows the current state of the test
    @Suppress("UnstableApiUsage")
    highlighter.gutterIconRenderer = object : LineMarkerInfo.LineMarkerGutterIconRenderer<PsiElement>(lineMarker) {
      // The state icon is looked up again on every request, so a run result shows without
      // rebuilding the marker; with no known state it falls back to the marker's own icon.
      override fun getIcon(): Icon = TestLineMarkerContributor.getTestStateIcon(cidrTestPath, project) ?: super.getIcon()
    }

    // Keeps the marker out of diff editors.
    highlighter.editorFilter = MarkupEditorFilterFactory.createIsNotDiffFilter()
  }

  override fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean = HighlighterModelAgnosticComparator.compare(model, highlighter)

  override fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel {
    model as CppUnitTestHighlighter
    // Every field except the offsets is copied; the three positional false values stand between
    // documentVersion and textToHighlight.
    return CppUnitTestHighlighter(
      model.test,
      model.layer,
      model.isExactRange,
      model.documentVersion,
      false,
      false,
      false,
      model.textToHighlight,
      model.textAttributesKey,
      model.id,
      model.properties,
      startOffset,
      endOffset
    )
  }
}
