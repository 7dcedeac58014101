// Stand-in for the host platform's ValidationResult: an error message from a settings check, or OK.
package com.intellij.facet.ui;

import org.jetbrains.annotations.Nullable;

public final class ValidationResult {
  public static final ValidationResult OK = new ValidationResult(null);

  private final @Nullable String myErrorMessage;

  public ValidationResult(@Nullable String errorMessage) {
    myErrorMessage = errorMessage;
  }

  public @Nullable String getErrorMessage() {
    return myErrorMessage;
  }

  public boolean isOk() {
    return myErrorMessage == null;
  }
}
