// Stand-in for the host platform's InputValidatorEx: an input validator that also explains what is wrong.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.Nullable;

public interface InputValidatorEx extends InputValidator {
  @Nullable String getErrorText(String inputString);

  @Override
  default boolean checkInput(String inputString) {
    return getErrorText(inputString) == null;
  }

  @Override
  default boolean canClose(String inputString) {
    return checkInput(inputString);
  }
}
