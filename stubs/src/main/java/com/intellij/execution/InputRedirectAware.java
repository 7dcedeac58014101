// Stand-in for the host platform's InputRedirectAware: run configurations whose program input can come from a file.
package com.intellij.execution;

import org.jetbrains.annotations.Nullable;

public interface InputRedirectAware {
  InputRedirectOptions getInputRedirectOptions();

  interface InputRedirectOptions {
    boolean isRedirectInput();

    void setRedirectInput(boolean value);

    @Nullable String getRedirectInputPath();

    void setRedirectInputPath(@Nullable String value);
  }
}
