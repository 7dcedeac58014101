// Stand-in for the host platform's ShowSettingsUtil: opens the settings dialog at a registered page, as the launcher's
// ShowSettings plays it (the page reset and shown, the test input typed, OK applying it).
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static @NotNull ShowSettingsUtil getInstance() {
    return INSTANCE;
  }

  /** The page of that display name (or id). */
  public void showSettingsDialog(@Nullable Project project, @NotNull String nameToSelect) {
    com.intellij.idea.Launcher.showSettings(project, nameToSelect);
  }

  /** The page registered with that class. */
  public <T extends Configurable> void showSettingsDialog(@Nullable Project project, @NotNull Class<T> configurableClass) {
    com.intellij.ide.plugins.PluginDescriptorLoader.loaded().extensions().stream()
      .filter(e -> e.extensionPoint().endsWith("Configurable") && configurableClass.getName().equals(e.attributes().get("instance")))
      .findFirst().ifPresent(e -> com.intellij.idea.Launcher.showSettings(project, e.attributes().get("id")));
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
