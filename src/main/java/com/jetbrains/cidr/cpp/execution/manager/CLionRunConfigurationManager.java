/*
 * Keeps a project's run configurations in line with the run targets of a build system, which a
 * CLionRunConfigurationManagerHelper describes. updateRunConfigurations runs the shared update
 * only while the volatile flag is on; recreateRunConfigurations first removes every configuration
 * the helper's filter matches and then always runs it. Within one begin/end update batch, the
 * update drops configurations whose saved target is gone and lets the helper adjust the rest. It
 * then makes a configuration for each run target left without one and selects the first
 * configuration by the helper's order when none is selected.
 */
package com.jetbrains.cidr.cpp.execution.manager;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.cpp.execution.CLionRunConfiguration;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.BuildTargetData;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the run configurations of a project in line with the build targets of its build systems:
 * when a workspace reloads, each run target gets a configuration, configurations of vanished
 * targets go, and the kept ones are updated by the build system's helper.
 */
@Service(Service.Level.PROJECT)
public final class CLionRunConfigurationManager {
  private final @NotNull Project myProject;
  /**
   * volatile, so a change made on one thread is seen by an update running on another.
   */
  private volatile boolean myShouldGenerateConfigurations = true;

  public CLionRunConfigurationManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull CLionRunConfigurationManager getInstance(@NotNull Project project) {
    return project.getService(CLionRunConfigurationManager.class);
  }

  /** Whether configurations are made for the build targets as workspaces reload; on unless turned off. */
  public boolean isShouldGenerateConfigurations() {
    return myShouldGenerateConfigurations;
  }

  public void setShouldGenerateConfigurations(boolean shouldGenerateConfigurations) {
    myShouldGenerateConfigurations = shouldGenerateConfigurations;
  }

  /** Brings the helper's configurations in line with its build targets, unless generation is off. */
  public void updateRunConfigurations(@NotNull CLionRunConfigurationManagerHelper helper) {
    if (myShouldGenerateConfigurations) update(helper);
  }

  /** Deletes the helper's configurations and makes them anew, one for each run target. */
  public void recreateRunConfigurations(@NotNull CLionRunConfigurationManagerHelper helper) {
    RunManagerImpl runManager = RunManagerImpl.getInstanceImpl(myProject);
    // The loop walks a copy of the list, so removing settings doesn't touch the collection it is
    // iterating.
    for (RunnerAndConfigurationSettings each : new ArrayList<>(runManager.getAllSettings())) {
      if (helper.getRunConfigurationsFilter().test(each)) runManager.removeConfiguration(each);
    }
    // Once the helper's configurations are gone, no target is recorded as configured, so each run
    // target gets a new configuration.
    update(helper);
  }

  @SuppressWarnings("unchecked")
  private <BC extends CidrBuildConfiguration, TARGET extends CidrBuildTarget<BC>> void update(@NotNull CLionRunConfigurationManagerHelper helper) {
    // The unchecked cast gives the helper's wildcard types the names BC and TARGET, so found
    // targets fit a Set<TARGET>; nothing checks it at run time.
    CidrBuildConfigurationHelper<BC, TARGET> buildHelper = (CidrBuildConfigurationHelper<BC, TARGET>)helper.getBuildHelper(myProject);
    RunManagerImpl runManager = RunManagerImpl.getInstanceImpl(myProject);
    // The finally block fires the end of the batch even when a step throws, so begin and end
    // always come in pairs.
    runManager.fireBeginUpdate();
    try {
      List<Pair<RunnerAndConfigurationSettings, CLionRunConfiguration<?, ?>>> kept = new ArrayList<>();
      Set<TARGET> configured = new HashSet<>();
      for (RunnerAndConfigurationSettings each : new ArrayList<>(runManager.getAllSettings())) {
        if (!helper.getRunConfigurationsFilter().test(each) || !(each.getConfiguration() instanceof CLionRunConfiguration<?, ?> config)) continue;
        BuildTargetAndConfigurationData data = config.getTargetAndConfigurationData();
        // A configuration with no saved target data has null here; it is kept with whatever
        // findTarget gives for null.
        BuildTargetData targetData = data == null ? null : data.target;
        TARGET target = buildHelper.findTarget(targetData);
        // Saved target data that findTarget no longer resolves means the target left with the
        // reload.
        if (targetData != null && target == null) {
          // the configuration's target is gone with the reload
          runManager.removeConfiguration(each);
          continue;
        }
        // Recorded targets get no new configuration below; two kept configurations for one target
        // both stay.
        if (target != null) configured.add(target);
        helper.updateBuildConfiguration(runManager, buildHelper, each, config);
        kept.add(Pair.create(each, config));
      }
      String projectName = helper.getProjectName(myProject);
      for (TARGET target : buildHelper.getRunTargets()) {
        if (configured.contains(target)) continue;
        // A target of the helper's project is named by its bare name, for example "tests". A
        // target of another project is named by its BuildTargetData display string, so equal names
        // from different projects stay apart.
        String name = projectName.equals(target.getProjectName()) ? target.getName() : new BuildTargetData(target).getDisplayString();
        RunnerAndConfigurationSettings settings = runManager.createConfiguration(name, helper.getConfigurationFactory(buildHelper, target));
        // If the factory makes something other than a CLionRunConfiguration, nothing is added for
        // that target.
        if (!(settings.getConfiguration() instanceof CLionRunConfiguration<?, ?> config)) continue;
        config.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(target, buildHelper.getDefaultConfiguration(target)));
        runManager.addConfiguration(settings);
        // This runs after addConfiguration, so the new name is checked against the configurations
        // already there, including ones made by hand.
        runManager.setUniqueNameIfNeeded(settings);
        kept.add(Pair.create(settings, config));
      }
      // An existing selection is never replaced. Removed configurations are not candidates, and an
      // empty kept list selects nothing.
      if (runManager.getSelectedConfiguration() == null) {
        kept.stream().min(helper.getConfigurationsComparator()).ifPresent(first -> runManager.setSelectedConfiguration(first.first));
      }
    }
    finally {
      runManager.fireEndUpdate();
    }
  }
}
