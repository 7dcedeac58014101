// Stand-in for the host platform's XDebuggerExpressionEditor: an editor of a debugger expression; here an EditorTextField that keeps the text.
package com.intellij.xdebugger.impl.ui;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class XDebuggerExpressionEditor {
  private final @NotNull Project myProject;
  private final @NotNull XDebuggerEditorsProvider myEditorsProvider;
  private final @Nullable XSourcePosition mySourcePosition;
  private final EditorTextField myField;

  /**
   * This stub ignores historyId, multiline, editorFont and showEditor.
   */
  public XDebuggerExpressionEditor(@NotNull Project project,
                                   @NotNull XDebuggerEditorsProvider debuggerEditorsProvider,
                                   @Nullable String historyId,
                                   @Nullable XSourcePosition sourcePosition,
                                   @NotNull XExpression text,
                                   boolean multiline,
                                   boolean editorFont,
                                   boolean showEditor) {
    myProject = project;
    myEditorsProvider = debuggerEditorsProvider;
    mySourcePosition = sourcePosition;
    myField = new EditorTextField(null, project, null);
    myField.setText(text.getExpression());
  }

  /** Called with the editor a running IDE creates for the field. */
  protected void prepareEditor(@NotNull EditorEx editor) {
  }

  public @NotNull JComponent getComponent() {
    return myField;
  }

  public @NotNull JComponent getEditorComponent() {
    return myField;
  }

  /**
   * Only the text is kept: the language, custom info and mode of the expression that was set are
   * dropped, unlike in the platform class, which keeps the language and mode.
   */
  public @NotNull XExpression getExpression() {
    return XExpressionImpl.fromText(myField.getText());
  }

  public void setExpression(@Nullable XExpression text) {
    myField.setText(text != null ? text.getExpression() : "");
  }

  public void setEnabled(boolean enabled) {
    myField.setEnabled(enabled);
  }
}
