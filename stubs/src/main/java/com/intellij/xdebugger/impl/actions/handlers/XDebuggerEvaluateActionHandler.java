// Stand-in for the host platform's XDebuggerEvaluateActionHandler: finds the expression to evaluate at the editor's selection or caret.
package com.intellij.xdebugger.impl.actions.handlers;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public final class XDebuggerEvaluateActionHandler {
  private XDebuggerEvaluateActionHandler() {
  }

  /** The selected text; finding the expression at the caret is the language's, so none without a selection. */
  public static @NotNull Promise<String> getExpressionText(@Nullable XDebuggerEvaluator evaluator, @Nullable Project project, @NotNull Editor editor) {
    return Promises.resolvedPromise(editor.getSelectionModel().getSelectedText());
  }
}
