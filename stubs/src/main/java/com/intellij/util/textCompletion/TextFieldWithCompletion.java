// Stand-in for the host platform's TextFieldWithCompletion: a one-line editor field offering completion.
package com.intellij.util.textCompletion;

import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextFieldWithCompletion extends EditorTextField {
  public TextFieldWithCompletion(@Nullable Project project, @NotNull String value) {
    super(null, project, null);
    setText(value);
  }
}
