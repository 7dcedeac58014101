// Stand-in for the host platform's ShowSettingsUtil: opens the settings dialog at a page. There is no dialog here.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static @NotNull ShowSettingsUtil getInstance() {
    return INSTANCE;
  }

  public void showSettingsDialog(@Nullable Project project, @NotNull String nameToSelect) {
  }

  public <T extends Configurable> void showSettingsDialog(@Nullable Project project, @NotNull Class<T> configurableClass) {
  }

  public <T extends Configurable> void showSettingsDialog(@Nullable Project project, @NotNull Class<T> configurableClass,
                                                          @Nullable java.util.function.Consumer<? super T> additionalConfiguration) {
  }

  public void showSettingsDialog(@Nullable Project project, @NotNull java.util.function.Predicate<? super Configurable> filter,
                                 @Nullable java.util.function.Consumer<? super Configurable> additionalConfiguration) {
  }

  /** Edits one page in its own dialog; with no dialog here, nothing is edited and false (not applied) is returned. */
  public boolean editConfigurable(@Nullable Project project, @NotNull Configurable configurable, @Nullable Runnable advancedInitialization) {
    return false;
  }
}
