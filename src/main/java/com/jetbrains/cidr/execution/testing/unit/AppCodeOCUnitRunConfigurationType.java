/*
 * Defines the run configuration type for XCTest unit test targets. It creates
 * AppCodeOCUnitRunConfiguration instances and their editor, and narrows the Xcode targets it
 * offers to those whose isAnyXCTestTests check is true. The static getUnitTestTargets filter backs
 * selectTargets, and getInstance fetches the registered instance through ConfigurationTypeUtil.
 * Whether the type works during indexing is decided on each call by an experimental feature flag.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.Experiments;
import com.intellij.openapi.project.PossiblyDumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.AppCodeRunConfiguration;
import com.jetbrains.cidr.execution.AppCodeRunConfigurationType;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AppCodeOCUnitRunConfigurationType extends AppCodeRunConfigurationType implements PossiblyDumbAware {

  public AppCodeOCUnitRunConfigurationType() {
    super("OCUnitRunConfiguration", "XCTest/Kiwi", AppCodeBundle.message("xctest.configuration.name"),
          AppCodeBundle.message("xctest.configuration.description"),
          () -> AllIcons.RunConfigurations.Junit);
  }

  @Override
  @NotNull
  protected AppCodeRunConfiguration createRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory) {
    return new AppCodeOCUnitRunConfiguration(project, factory, "");
  }

  @Override
  public AppCodeOCUnitRunConfigurationEditor createEditor(@NotNull Project project) {
    return new AppCodeOCUnitRunConfigurationEditor(project, getHelper(project));
  }

  @Override
  @NotNull
  protected List<PBXTarget> selectTargets(@NotNull List<PBXTarget> all) {
    return getUnitTestTargets(all);
  }

  @Override
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.OCUnitRunConfiguration";
  }

  @NotNull
  static public List<PBXTarget> getUnitTestTargets(final List<PBXTarget> targets) {
    List<PBXTarget> result = new SmartList<>();
    for (PBXTarget each : targets) {
      // Null entries in the input are dropped before isUnitTestTarget, which requires a non-null
      // target. The matching targets keep their input order.
      if (each != null && isUnitTestTarget(each)) {
        result.add(each);
      }
    }
    return result;
  }

  public static boolean isUnitTestTarget(@NotNull PBXTarget target) {
    return target.isAnyXCTestTests();
  }

  @NotNull
  public static AppCodeOCUnitRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(AppCodeOCUnitRunConfigurationType.class);
  }

  @Override
  public boolean isDumbAware() {
    // The flag is read on every call, so toggling the experiment changes dumb-mode availability
    // without recreating the type.
    return Experiments.getInstance().isFeatureEnabled("dumb.aware.running.debugging");
  }
}
