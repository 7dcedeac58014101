package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.intellij.xdebugger.impl.ui.XDebuggerExpressionComboBox

/**
 * The expression field of the memory view's go-to-address input, with the history under [historyId].
 */
class ExpressionInput(
  project: Project,
  editorsProvider: XDebuggerEditorsProvider,
  historyId: String,
  sourcePosition: XSourcePosition?,
) : XDebuggerExpressionComboBox(project, editorsProvider, historyId, sourcePosition, true, false) {

  /**
   * Drops the edited text when [parentDisposable] goes, so the field's editor holds no text of a closed view.
   */
  fun fixEditorNotReleasedFalsePositiveException(project: Project, parentDisposable: Disposable) {
    Disposer.register(parentDisposable) { expression = XExpressionImpl.fromText("") }
  }
}
