// Stand-in for the host platform's StatusBarWidget: one widget of the status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StatusBarWidget extends Disposable {
  @NotNull String ID();

  default void install(@NotNull StatusBar statusBar) {
  }

  default @Nullable WidgetPresentation getPresentation() {
    return null;
  }

  @Override
  default void dispose() {
  }

  interface WidgetPresentation {
  }
}
