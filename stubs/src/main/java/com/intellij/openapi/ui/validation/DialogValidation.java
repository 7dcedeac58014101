// Stand-in for the host platform's DialogValidation: a check of a dialog's input giving an error or null.
package com.intellij.openapi.ui.validation;

import com.intellij.openapi.ui.ValidationInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface DialogValidation {
  @Nullable ValidationInfo validate();

  /** A check made for one component, such as the field it validates. */
  @FunctionalInterface
  interface WithParameter<T> {
    @NotNull DialogValidation curry(T parameter);
  }
}
