/*
 * Defines the Google Test run configuration type for AppCode, giving its id, display name,
 * description and icon. It creates test run configurations backed by the Google Test configuration
 * data factory and builds their editor from the project's build configuration helper. When targets
 * are selected, only executable Xcode targets are offered. The static getInstance finds the
 * platform-registered instance, which the producer uses to get its factory.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.AppCodeBuildConfigurationHelper;
import com.jetbrains.cidr.execution.AppCodeRunConfiguration;
import com.jetbrains.cidr.execution.AppCodeRunConfigurationType;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfigurationEx;
import com.jetbrains.cidr.execution.testing.CidrBeforeTestRunTaskProvider;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;

import icons.CidrGoogleIcons;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class AppCodeGoogleTestRunConfigurationType extends AppCodeRunConfigurationType implements CidrBeforeTestRunTaskProvider.CidrBeforeRunTaskConverter {
  public AppCodeGoogleTestRunConfigurationType() {
    // The id string passed first reappears at the end of the help topic returned by getHelpTopic.
    super("OCGoogleTestRunConfigurationType", "Google Test", CidrGoogleBundle.message("gtest.test.configuration.name"),
          CidrGoogleBundle.message("gtest.test.configuration.description"), () -> CidrGoogleIcons.GoogleTest);
  }

  @Override
  @NotNull
  @Contract("_, _ -> new")
  protected AppCodeRunConfiguration createRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory) {
    // Each call returns a new AppCodeTestRunConfigurationEx whose Google Test specific data is
    // created through CidrGoogleTestRunConfigurationData.FACTORY.
    return new AppCodeTestRunConfigurationEx(project, factory, "", CidrGoogleTestRunConfigurationData.FACTORY);
  }

  @Override
  @Contract("_ -> new")
  public CidrGoogleTestRunConfigurationEditor<XCBuildConfiguration, PBXTarget, AppCodeTestRunConfigurationEx, AppCodeBuildConfigurationHelper>
  createEditor(@NotNull Project project) {
    // The editor is typed to the Xcode model classes and gets the project's build configuration
    // helper from getHelper.
    return new CidrGoogleTestRunConfigurationEditor<>(project, getHelper(project));
  }

  @Override
  @NotNull
  @Contract(pure = true)
  protected List<PBXTarget> selectTargets(@NotNull List<PBXTarget> all) {
    // Keeps only targets whose isExecutable is true, so a list with no executable target yields an
    // empty list.
    final List<PBXTarget> pbxTargets = ContainerUtil.filter(all, target -> target.isExecutable());
    return pbxTargets;
  }

  @Override
  @Contract(pure = true)
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.OCGoogleTestRunConfigurationType";
  }

  @NotNull
  public static AppCodeGoogleTestRunConfigurationType getInstance() {
    // Returns the instance registered with the platform rather than a new one, so the producer's
    // factory comes from that same type.
    final AppCodeGoogleTestRunConfigurationType type = ConfigurationTypeUtil.findConfigurationType(AppCodeGoogleTestRunConfigurationType.class);
    return type;
  }
}
