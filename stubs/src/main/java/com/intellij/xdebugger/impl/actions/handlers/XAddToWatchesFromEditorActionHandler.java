// Stand-in for the host platform's XAddToWatchesFromEditorActionHandler: adds the expression at the editor's selection
// to watches; enabled where the context has an editor.
package com.intellij.xdebugger.impl.actions.handlers;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.xdebugger.XDebugSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public abstract class XAddToWatchesFromEditorActionHandler extends XDebuggerActionHandler {
  @Override
  protected boolean isEnabled(@NotNull XDebugSession session, @NotNull DataContext dataContext) {
    return CommonDataKeys.EDITOR.getData(dataContext) != null;
  }

  /** The expression of the editor of the context, or null when there is none. */
  protected static @NotNull Promise<@Nullable String> getTextToEvaluate(@NotNull DataContext dataContext, @NotNull XDebugSession session) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) return Promises.resolvedPromise(null);
    return XDebuggerEvaluateActionHandler.getExpressionText(null, session.getProject(), editor);
  }
}
