// Stand-in for the host platform's AnActionEvent: one performance or update of an action.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnActionEvent {
  private final DataContext dataContext;
  private final String place;
  private final Presentation presentation;

  public AnActionEvent(@NotNull DataContext dataContext, @NotNull Presentation presentation, @NotNull String place) {
    this.dataContext = dataContext;
    this.presentation = presentation;
    this.place = place;
  }

  public static @NotNull AnActionEvent createFromDataContext(@NotNull String place, @Nullable Presentation presentation,
                                                             @NotNull DataContext dataContext) {
    return new AnActionEvent(dataContext, presentation == null ? new Presentation() : presentation, place);
  }

  public static @NotNull AnActionEvent createFromAnAction(@NotNull AnAction action, @Nullable Object inputEvent,
                                                          @NotNull String place, @NotNull DataContext dataContext) {
    // This stub drops the input event, and getInputEvent always gives null, while the platform
    // keeps the event that caused the action.
    return new AnActionEvent(dataContext, action.getTemplatePresentation().clone(), place);
  }

  public @Nullable Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public <T> @Nullable T getData(@NotNull DataKey<T> key) {
    return key.getData(dataContext);
  }

  public <T> @NotNull T getRequiredData(@NotNull DataKey<T> key) {
    T data = getData(key);
    if (data == null) throw new IllegalStateException(key.getName() + " is missing");
    return data;
  }

  public @NotNull DataContext getDataContext() {
    return dataContext;
  }

  public @NotNull String getPlace() {
    return place;
  }

  public @NotNull Presentation getPresentation() {
    return presentation;
  }

  private volatile kotlinx.coroutines.CoroutineScope myCoroutineScope;

  /** The scope for the coroutines the action starts; made on first use. */
  public @NotNull kotlinx.coroutines.CoroutineScope getCoroutineScope() {
    kotlinx.coroutines.CoroutineScope scope = myCoroutineScope;
    if (scope == null) {
      synchronized (this) {
        scope = myCoroutineScope;
        if (scope == null) myCoroutineScope = scope = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.SupervisorKt.SupervisorJob(null));
      }
    }
    return scope;
  }

  /** The mouse or key event that caused this one; none for events made here. */
  public java.awt.event.InputEvent getInputEvent() {
    return null;
  }
}
