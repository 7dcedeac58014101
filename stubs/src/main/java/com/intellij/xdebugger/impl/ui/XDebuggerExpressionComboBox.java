// Stand-in for the host platform's XDebuggerExpressionComboBox: an editable combo box of debugger expressions with a history.
package com.intellij.xdebugger.impl.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public class XDebuggerExpressionComboBox {
  /**
   * Histories are kept here by history id in one static map shared by every project, with no limit
   * and nothing saved on exit; the platform class keeps them per project through its history
   * manager.
   */
  private static final java.util.Map<String, List<XExpression>> HISTORY = new java.util.concurrent.ConcurrentHashMap<>();

  private final @NotNull Project myProject;
  private final @NotNull XDebuggerEditorsProvider myEditorsProvider;
  private final @Nullable String myHistoryId;
  private @Nullable XSourcePosition mySourcePosition;
  private final ComboBox<XExpression> myComboBox = new ComboBox<>();
  private XExpression myExpression = XExpressionImpl.fromText("");

  /**
   * This stub ignores showEditor and languageInside, and the combo box edits plain text without
   * the language support that the editors provider gives in the platform class.
   */
  public XDebuggerExpressionComboBox(@NotNull Project project,
                                     @NotNull XDebuggerEditorsProvider debuggerEditorsProvider,
                                     @Nullable String historyId,
                                     @Nullable XSourcePosition sourcePosition,
                                     boolean showEditor,
                                     boolean languageInside) {
    myProject = project;
    myEditorsProvider = debuggerEditorsProvider;
    myHistoryId = historyId;
    mySourcePosition = sourcePosition;
    myComboBox.setEditable(true);
    if (historyId != null) {
      for (XExpression expression : HISTORY.getOrDefault(historyId, List.of())) myComboBox.addItem(expression);
    }
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull XDebuggerEditorsProvider getEditorsProvider() {
    return myEditorsProvider;
  }

  public @Nullable XSourcePosition getSourcePosition() {
    return mySourcePosition;
  }

  public void setSourcePosition(@Nullable XSourcePosition sourcePosition) {
    mySourcePosition = sourcePosition;
  }

  public @NotNull XExpression getExpression() {
    Object edited = myComboBox.getEditor().getItem();
    if (edited != null && !edited.toString().equals(myExpression.getExpression())) {
      myExpression = new XExpressionImpl(edited.toString(), myExpression.getLanguage(), myExpression.getCustomInfo(), myExpression.getMode());
    }
    return myExpression;
  }

  public void setExpression(@NotNull XExpression expression) {
    myExpression = expression;
    myComboBox.getEditor().setItem(myExpression.getExpression());
  }

  /** Puts the current expression first in the history of this combo box's history id. */
  public void saveTextInHistory() {
    XExpression expression = getExpression();
    if (myHistoryId == null || expression.getExpression().isBlank()) return;
    List<XExpression> history = HISTORY.computeIfAbsent(myHistoryId, id -> new ArrayList<>());
    synchronized (history) {
      history.removeIf(item -> item.getExpression().equals(expression.getExpression()));
      history.add(0, expression);
    }
    myComboBox.removeAllItems();
    for (XExpression item : history) myComboBox.addItem(item);
  }

  public @NotNull ComboBox<XExpression> getComboBox() {
    return myComboBox;
  }

  public @NotNull JComponent getComponent() {
    return myComboBox;
  }

  public @NotNull JComponent getEditorComponent() {
    return (JComponent)myComboBox.getEditor().getEditorComponent();
  }

  public @Nullable JComponent getPreferredFocusedComponent() {
    return getEditorComponent();
  }
}
