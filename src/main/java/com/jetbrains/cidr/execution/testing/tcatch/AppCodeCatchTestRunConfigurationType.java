/*
 * Defines the Catch test run configuration type for Xcode projects: its id, display name,
 * description, icon and help topic. It also sets how new configurations and their editor are
 * created and which targets are offered. Each new configuration is an
 * AppCodeTestRunConfigurationEx wired to the Catch configuration data factory. The editor receives
 * the build-configuration helper that getHelper returns for the project. getInstance looks up the
 * instance registered with the platform. Each @NotNull parameter or return value is checked, and
 * any violation is routed through one index-driven reporter that throws.
 */
package com.jetbrains.cidr.execution.testing.tcatch;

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

import icons.CidrCatchIcons;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class AppCodeCatchTestRunConfigurationType extends AppCodeRunConfigurationType implements CidrBeforeTestRunTaskProvider.CidrBeforeRunTaskConverter {
  public AppCodeCatchTestRunConfigurationType() {
    // The first string is the type id; the name and description come from the Catch message
    // bundle, and the icon is supplied lazily through a lambda.
    super("AppCodeCatchTestRunConfigurationType", "Catch Test", CidrCatchBundle.message("catch.test.configuration.name", new Object[0]), CidrCatchBundle.message("catch.test.configuration.description", new Object[0]), () -> {
      return CidrCatchIcons.CatchTest;
    });
  }

  @NotNull
  @Contract("_, _ -> new")
  protected AppCodeRunConfiguration createRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory) {
    // Null parameters map to reporter indices 0 and 1, which throw IllegalArgumentException naming
    // project or factory.
    if (project == null) {
      $$$reportNull$$$0(0);
    }

    if (factory == null) {
      $$$reportNull$$$0(1);
    }

    // Each call returns a fresh configuration, as the @Contract states, carrying the
    // Catch-specific data factory.
    return new AppCodeTestRunConfigurationEx(project, factory, "", CidrCatchTestRunConfigurationData.FACTORY);
  }

  @Override
  @NotNull
  @Contract("_ -> new")
  public CidrCatchTestRunConfigurationEditor<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeTestRunConfigurationEx, AppCodeBuildConfigurationHelper> createEditor(@NotNull Project project) {
    if (project == null) {
      $$$reportNull$$$0(2);
    }

    return new CidrCatchTestRunConfigurationEditor(project, this.getHelper(project));
  }

  @NotNull
  @Contract(
      pure = true
  )
  protected List<PBXTarget> selectTargets(@NotNull List<PBXTarget> all) {
    if (all == null) {
      $$$reportNull$$$0(3);
    }

    // Keeps only targets whose isExecutable returns true; for example, from an executable app
    // target and a non-executable library target only the app target remains, and an empty input
    // yields an empty list.
    List targets = ContainerUtil.filter(all, PBXTarget::isExecutable);
    if (targets == null) {
      $$$reportNull$$$0(4);
    }

    return targets;
  }

  @NotNull
  @Contract(
      pure = true
  )
  public String getHelpTopic() {
    return "reference.dialogs.rundebug.AppCodeCatchTestRunConfigurationType";
  }

  @NotNull
  public static AppCodeCatchTestRunConfigurationType getInstance() {
    // If the type is not registered, index 5 is reported and an IllegalStateException is thrown.
    AppCodeCatchTestRunConfigurationType type = (AppCodeCatchTestRunConfigurationType)ConfigurationTypeUtil.findConfigurationType(AppCodeCatchTestRunConfigurationType.class);
    if (type == null) {
      $$$reportNull$$$0(5);
    }

    return type;
  }

  /**
   * The index selects both the message and its arguments. Indices 0 to 3 are null parameters:
   * three arguments (parameter, class, method), thrown as IllegalArgumentException. Indices 4 and
   * 5 are null returns: two arguments (class, method), thrown as IllegalStateException.
   */
  private static void $$$reportNull$$$0(int index) {
    String format;
    switch(index) {
      case 4:
      case 5:
        format = "@NotNull method %s.%s must not return null";
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    }

    int size;
    switch(index) {
      case 4:
      case 5:
        size = 2;
        break;
      default:
        size = 3;
    }

    Object[] args = new Object[size];
    // For index 3 the arguments become "all", the class path and "selectTargets", so the message
    // reads that the parameter 'all' of selectTargets must not be null.
    switch(index) {
      case 1:
        args[0] = "factory";
        break;
      case 3:
        args[0] = "all";
        break;
      case 4:
      case 5:
        args[0] = "com/jetbrains/cidr/execution/testing/tcatch/AppCodeCatchTestRunConfigurationType";
        break;
      default:
        // Indices 0 and 2 both fall here, since createRunConfiguration and createEditor each check
        // a parameter named project.
        args[0] = "project";
    }

    switch(index) {
      case 4:
        args[1] = "selectTargets";
        break;
      case 5:
        args[1] = "getInstance";
        break;
      default:
        args[1] = "com/jetbrains/cidr/execution/testing/tcatch/AppCodeCatchTestRunConfigurationType";
    }

    switch(index) {
      case 2:
        args[2] = "createEditor";
        break;
      case 3:
        args[2] = "selectTargets";
        break;
      case 4:
      case 5:
        break;
      default:
        // Only indices 0 and 1 reach this default, and both come from createRunConfiguration.
        args[2] = "createRunConfiguration";
    }

    String message = String.format(format, args);
    switch(index) {
      case 4:
      case 5:
        throw new IllegalStateException(message);
      default:
        throw new IllegalArgumentException(message);
    }
  }
}
