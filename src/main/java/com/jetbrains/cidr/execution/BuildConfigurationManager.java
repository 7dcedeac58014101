/*
 * Caches the build configuration that the selected run configuration resolves to under the active
 * execution target, and drops the cache when anything it depends on changes. The constructor
 * registers listeners for run-configuration, execution-target and workspace events, and each of
 * them resets the one shared volatile field. getSelectedConfiguration recomputes only after such a
 * reset, inside a read action, and stores its answer for later calls.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ExecutionTargetListener;
import com.intellij.execution.ExecutionTargetManager;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerListener;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.openapi.util.Ref;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.xcode.model.XcodeProjectEvent;
import com.jetbrains.cidr.xcode.model.XcodeProjectListener;
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BuildConfigurationManager {
  private final Project myProject;
  // null means not computed yet; an empty ref means no build configuration is selected
  @Nullable
  private volatile Ref<BuildConfiguration> myActiveBuildConfigurationCache = null;

  public BuildConfigurationManager(@NotNull Project project) {
    myProject = project;
    // One connection carries all three subscriptions, so they share the lifetime of this
    // message-bus connection.
    final MessageBusConnection connection = myProject.getMessageBus().connect();
    // A single adapter implements both listener interfaces, so the same instance is subscribed to
    // both topics.
    final MyRunManagerAdapter listener = new MyRunManagerAdapter();
    connection.subscribe(RunManagerListener.TOPIC, listener);
    connection.subscribe(ExecutionTargetManager.TOPIC, listener);
    XcodeProjectTrackers.subscribe(
      connection,
      new XcodeProjectListener() {
        @Override
        public void workspaceChanged(XcodeProjectEvent event) {
          if (event.getProjectsChanged() || event.getTargetsChanged() || event.getBuildSettingsChanged()) {
            // Only changes to the project set, targets or build settings can alter the resolved
            // configuration, so other workspace events keep the cache.
            clearCache();
          }
        }
      }
    );
  }

  /**
   * Returns whatever the project component lookup gives; the result is declared not-null, and the
   * nullability warning on the lookup is suppressed.
   */
  @NotNull
  public static BuildConfigurationManager getInstance(@NotNull Project project) {
    //noinspection ConstantConditions
    return project.getComponent(BuildConfigurationManager.class);
  }

  /**
   * Every callback ignores its argument and only resets the cache, whether a run configuration is
   * selected, removed or edited or the active target switches.
   */
  private class MyRunManagerAdapter implements ExecutionTargetListener, RunManagerListener {
    @Override
    public void activeTargetChanged(@NotNull ExecutionTarget newTarget) {
      clearCache();
    }

    @Override
    public void runConfigurationSelected(@Nullable RunnerAndConfigurationSettings settings) {
      clearCache();
    }

    @Override
    public void runConfigurationRemoved(@NotNull RunnerAndConfigurationSettings settings) {
      clearCache();
    }

    @Override
    public void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings) {
      clearCache();
    }
  }

  /**
   * Setting null rather than an empty ref marks the value as not computed, so the next read
   * recomputes instead of returning a stale "nothing selected".
   */
  private void clearCache() {
    myActiveBuildConfigurationCache = null;
  }

  @Nullable
  public BuildConfiguration getSelectedConfiguration() {
    final RunManager runManager = RunManager.getInstance(myProject);

    return ApplicationManager.getApplication().runReadAction((NullableComputable<BuildConfiguration>)() -> {
      // The volatile field is read once into a local, so the null check and the final get use the
      // same ref even if a listener clears the field meanwhile.
      Ref<BuildConfiguration> result = myActiveBuildConfigurationCache;
      if (result == null) {
        final RunnerAndConfigurationSettings settings = runManager.getSelectedConfiguration();
        // A selected configuration of any other type is treated exactly like no selection.
        final AppCodeRunConfiguration runCfg =
          settings == null || !(settings.getConfiguration() instanceof AppCodeRunConfiguration)
          ? null
          : (AppCodeRunConfiguration)settings.getConfiguration();
        if (runCfg == null) {
          // An empty ref caches the "no configuration" answer, so repeated calls return null
          // without asking the run manager again.
          result = Ref.create();
        } else {
          // The active target is turned into a build destination, and the run configuration
          // chooses its build configuration for that destination.
          BuildDestination dst = AppCodeExecutionTarget.getDestination(ExecutionTargetManager.getActiveTarget(myProject));
          result = Ref.create(runCfg.getBuildConfiguration(dst));
        }
        // This is stored for later calls until the next listener event clears it.
        myActiveBuildConfigurationCache = result;
      }

      return result.get();
    });
  }
}
