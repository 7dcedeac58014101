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

  /** A factory that makes its widget with a scope overrides the two-argument form instead. */
  default @NotNull StatusBarWidget createWidget(@NotNull Project project) {
    throw new UnsupportedOperationException(getId() + " makes its widget with a coroutine scope");
  }

  /** Makes the widget with the scope it may launch its work in; by default the scope is not used. */
  default @NotNull StatusBarWidget createWidget(@NotNull Project project, @NotNull kotlinx.coroutines.CoroutineScope scope) {
    return createWidget(project);
  }

  default void disposeWidget(@NotNull StatusBarWidget widget) {
    widget.dispose();
  }

  default boolean canBeEnabledOn(@NotNull StatusBar statusBar) {
    return true;
  }
}
