/*
 * Defines the Boost Test run configuration type. The constructor passes the id, display strings
 * and a lazily supplied icon. The overridden hooks decide what the type produces:
 * AppCodeTestRunConfigurationEx instances backed by Boost test data, a Boost editor built on the
 * project's build-configuration helper, and a target list cut down to executable targets.
 * getInstance returns the registered type, and the producer takes its factory from there.
 */
package com.jetbrains.cidr.execution.testing.boost;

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
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;

import icons.CidrBoostIcons;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class AppCodeBoostTestRunConfigurationType extends AppCodeRunConfigurationType
  implements CidrBeforeTestRunTaskProvider.CidrBeforeRunTaskConverter {
  public AppCodeBoostTestRunConfigurationType() {
    // The first argument is the type id that saved run configurations refer to, so changing it
    // would detach existing Boost test configurations from this type.
    super("OCBoostTestRunConfigurationType",
          "Boost Test",
          CidrBoostBundle.message("boost.test.configuration.name"),
          CidrBoostBundle.message("boost.test.configuration.description"),
          () -> CidrBoostIcons.BoostTest);
  }

  @NotNull
  @Contract("_, _ -> new")
  @Override
  protected AppCodeRunConfiguration createRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory) {
    // CidrBoostTestRunConfigurationData.FACTORY makes the generic test configuration carry
    // Boost-specific test data.
    return new AppCodeTestRunConfigurationEx(project, factory, "", CidrBoostTestRunConfigurationData.FACTORY);
  }

  @NotNull
  @Override
  @Contract("_ -> new")
  public CidrBoostTestRunConfigurationEditor<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeTestRunConfigurationEx, AppCodeBuildConfigurationHelper>
  createEditor(@NotNull Project project) {
    // The editor's helper comes from getHelper for this project, so target and build-configuration
    // choices in the editor match those known to the run configuration.
    return new CidrBoostTestRunConfigurationEditor<>(project, getHelper(project));
  }

  @NotNull
  @Override
  @Contract(pure = true)
  protected List<PBXTarget> selectTargets(@NotNull List<PBXTarget> all) {
    // Targets for which PBXTarget::isExecutable is false are dropped. An empty input, or one with
    // no executable target, gives an empty list.
    List<PBXTarget> list = ContainerUtil.filter(all, PBXTarget::isExecutable);
    return list;
  }

  @NotNull
  @Override
  @Contract(pure = true)
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.OCBoostTestRunConfigurationType";
  }

  @NotNull
  public static AppCodeBoostTestRunConfigurationType getInstance() {
    // The platform's registered instance is looked up rather than a new one being built, so all
    // callers share the same type and its factories.
    final AppCodeBoostTestRunConfigurationType testRunConfigurationType =
      ConfigurationTypeUtil.findConfigurationType(AppCodeBoostTestRunConfigurationType.class);
    return testRunConfigurationType;
  }
}
