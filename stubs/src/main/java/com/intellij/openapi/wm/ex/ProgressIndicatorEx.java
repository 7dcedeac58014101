// Stand-in for the host platform's ProgressIndicatorEx: a progress indicator that can forward its state to delegates.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.TaskInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProgressIndicatorEx extends ProgressIndicator {
  void addStateDelegate(@NotNull ProgressIndicatorEx delegate);

  void finish(@NotNull TaskInfo task);

  boolean isFinished(@NotNull TaskInfo task);

  boolean wasStarted();

  void processFinish();

  void initStateFrom(@NotNull ProgressIndicator indicator);

  void pushState();

  void popState();

  boolean isModal();

  @NotNull ModalityState getModalityState();

  void setModalityProgress(@Nullable ProgressIndicator modalityProgress);

  boolean isPopupWasShown();

  boolean isShowing();
}
