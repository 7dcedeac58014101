/*
 * Remembers which OCResolveConfiguration the user picked for a project, stored by its unique id in
 * the workspace file, and tells the workspace modification trackers whenever that choice changes.
 * Selecting, resetting, loading state and a run-configuration switch to a different id all update
 * the id and notify. findPriorityConfiguration looks the id up in a given collection. The state
 * methods are synchronized, and the field is volatile as well.
 */
package com.jetbrains.cidr.lang.settings;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceModificationTrackersImpl;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "OCResolveContextSettings",
  storages = {
    @Storage("$WORKSPACE_FILE$")
})
public class OCResolveContextSettings implements PersistentStateComponent<OCResolveContextSettings.State> {
  @NotNull
  private final Project myProject;
  // Unique id of the chosen configuration, or null when nothing is chosen; persisted as
  // State.configuration.
  @Nullable
  private volatile String mySelectedConfiguration;

  public OCResolveContextSettings(@NotNull final Project project) {
    myProject = project;
  }

  @NotNull
  public static OCResolveContextSettings getInstance(@NotNull final Project project) {
    return project.getService(OCResolveContextSettings.class);
  }

  public synchronized void setSelectedConfiguration(@NotNull final OCResolveConfiguration selectedConfig) {
    mySelectedConfiguration = selectedConfig.getUniqueId();
    notifyPrioritiesChange();
  }

  public synchronized void resetConfigurationPriorities() {
    mySelectedConfiguration = null;
    notifyPrioritiesChange();
  }

  // Returns the first config whose id equals the stored id, paired with priority 0. With no
  // selection or no match the first element is null. For example, ids [a, b] with stored b yield
  // (b, 0).
  public synchronized Pair<OCResolveConfiguration, Integer>
  findPriorityConfiguration(@NotNull Collection<OCResolveConfiguration> resolveConfigs) {
    int priority = 0;
    OCResolveConfiguration result = null;
    for (final OCResolveConfiguration config : resolveConfigs) {
      if (config.getUniqueId().equals(mySelectedConfiguration)) {
        result = config;
        break;
      }
    }
    return Pair.create(result, priority);
  }

  @Nullable
  @Override
  public synchronized State getState() {
    // Builds a fresh State on each call, so the persisted object is separate from this one.
    final State res = new State();
    res.configuration = mySelectedConfiguration;
    return res;
  }

  @Override
  public synchronized void loadState(@NotNull final State state) {
    mySelectedConfiguration = state.configuration;
    notifyPrioritiesChange();
  }

  // Does nothing when either side is null. A switch between configurations with different ids
  // clears the selection, while the same id keeps it.
  public synchronized void onRunConfigurationChanged(@Nullable final OCResolveConfiguration oldConfiguration,
                                                     @Nullable final OCResolveConfiguration newConfiguration) {
    if (oldConfiguration == null || newConfiguration == null) {
      return;
    }
    if (!oldConfiguration.getUniqueId().equals(newConfiguration.getUniqueId())) {
      resetConfigurationPriorities();
    }
  }

  public static class State {
    @Nullable
    public String configuration = null;
  }

  // Not synchronized itself, but every caller in this class is, so notifications follow the id
  // update they report.
  public void notifyPrioritiesChange() {
    ((OCWorkspaceModificationTrackersImpl)OCWorkspace.getInstance(myProject).getModificationTrackers()).fireSelectedResolveConfigurationChanged();
  }
}
