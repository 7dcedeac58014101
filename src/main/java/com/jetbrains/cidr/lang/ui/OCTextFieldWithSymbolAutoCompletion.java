package com.jetbrains.cidr.lang.ui;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;

import org.jetbrains.annotations.NotNull;

/**
 * A one-line text field completed by its provider; the indicator is the progress the collecting of
 * the values runs under.
 */
public class OCTextFieldWithSymbolAutoCompletion<T> extends EditorTextField {
  @NotNull private final OCTextFieldCompletionProvider<T> myProvider;
  @NotNull private final ProgressIndicator myIndicator;

  public OCTextFieldWithSymbolAutoCompletion(@NotNull Project project,
                                             @NotNull OCTextFieldCompletionProvider<T> provider,
                                             @NotNull ProgressIndicator indicator) {
    super(project, null);
    myProvider = provider;
    myIndicator = indicator;
  }

  @NotNull
  public OCTextFieldCompletionProvider<T> getCompletionProvider() {
    return myProvider;
  }

  @NotNull
  public ProgressIndicator getProgressIndicator() {
    return myIndicator;
  }
}
