// Stand-in for the host platform's StatusBarWidgetFactory: the extension that makes one kind of status-bar widget.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public interface StatusBarWidgetFactory {
  @NotNull String getId();

  @Nls @NotNull String getDisplayName();

  default boolean isAvailable(@NotNull Project project) {
    return true;
  }

  @NotNull StatusBarWidget createWidget(@NotNull Project project);

  default void disposeWidget(@NotNull StatusBarWidget widget) {
    widget.dispose();
  }

  default boolean canBeEnabledOn(@NotNull StatusBar statusBar) {
    return true;
  }
}
