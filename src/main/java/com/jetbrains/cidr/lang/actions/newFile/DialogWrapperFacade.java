package com.jetbrains.cidr.lang.actions.newFile;

import org.jetbrains.annotations.Nullable;

/**
 * The dialog that hosts the generic new-file controls: the controls report their OK state and
 * errors to it.
 */
public interface DialogWrapperFacade {
  void setOKEnabled(boolean isEnable);

  void setErrorMessage(@Nullable String text);
}
