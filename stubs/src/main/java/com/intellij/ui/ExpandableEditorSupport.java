// Stand-in for the host platform's ExpandableEditorSupport: lets an editor text field be expanded into a larger popup editor; no popup is shown here.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public class ExpandableEditorSupport {
  private final EditorTextField myField;

  public ExpandableEditorSupport(@NotNull EditorTextField field) {
    myField = field;
  }
}
