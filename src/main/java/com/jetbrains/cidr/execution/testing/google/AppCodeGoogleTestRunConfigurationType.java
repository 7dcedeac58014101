/*
 * Defines the Google Test run configuration type for AppCode: its identifiers, localized name and
 * description, icon, the configurations and editor it creates, and which project targets can be
 * chosen. Each configuration it creates is an AppCodeTestRunConfigurationEx with an empty name,
 * backed by the Google Test data factory. The editor receives the project's helper from getHelper.
 * getInstance finds the registered instance through ConfigurationTypeUtil, and the producer uses
 * it to reach the factory. Each method checks its @NotNull parameters and results and, on null,
 * passes a numeric code to $$$reportNull$$$0, which always throws.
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
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import icons.CidrGoogleIcons;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class AppCodeGoogleTestRunConfigurationType extends AppCodeRunConfigurationType implements CidrBeforeTestRunTaskProvider.CidrBeforeRunTaskConverter {
  public AppCodeGoogleTestRunConfigurationType() {
    // The name and description come from the message bundle, and the icon is supplied lazily
    // through a lambda rather than read at construction.
    super("OCGoogleTestRunConfigurationType", "Google Test", CidrGoogleBundle.message("gtest.test.configuration.name"),
          CidrGoogleBundle.message("gtest.test.configuration.description"),
          () -> CidrGoogleIcons.GoogleTest);
  }

  @NotNull
  @Contract("_, _ -> new")
  protected AppCodeRunConfiguration createRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory) {
    if (project == null) {
      $$$reportNull$$$0(0);
    }

    if (factory == null) {
      $$$reportNull$$$0(1);
    }

    // The empty string is the initial name, and the data factory decides which Google Test
    // settings the configuration stores.
    return new AppCodeTestRunConfigurationEx(project, factory, "", CidrGoogleTestRunConfigurationData.FACTORY);
  }

  @Override
  @Contract("_ -> new")
  public CidrGoogleTestRunConfigurationEditor<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeTestRunConfigurationEx, AppCodeBuildConfigurationHelper> createEditor(@NotNull Project project) {
    if (project == null) {
      $$$reportNull$$$0(2);
    }

    // The editor is built as a raw type, so its generic arguments are not checked here.
    return new CidrGoogleTestRunConfigurationEditor(project, this.getHelper(project));
  }

  @NotNull
  @Contract(pure = true)
  protected List<PBXTarget> selectTargets(@NotNull List<PBXTarget> all) {
    if (all == null) {
      $$$reportNull$$$0(3);
    }

    // Only targets whose isExecutable is true are kept, so [A, B] with only B executable becomes
    // [B], and an empty list stays empty.
    List list = ContainerUtil.filter(all, (target) -> {
      return Boolean.valueOf(target.isExecutable());
    });
    if (list == null) {
      $$$reportNull$$$0(4);
    }

    return list;
  }

  @Contract(pure = true)
  public String getHelpTopic() {
    // A fixed help topic key, returned unchanged on every call.
    return "reference.dialogs.rundebug.OCGoogleTestRunConfigurationType";
  }

  @NotNull
  public static AppCodeGoogleTestRunConfigurationType getInstance() {
    // The lookup returns the instance registered with the platform, and the cast is needed because
    // the utility's return type is the general configuration type.
    AppCodeGoogleTestRunConfigurationType type = (AppCodeGoogleTestRunConfigurationType)ConfigurationTypeUtil.findConfigurationType(AppCodeGoogleTestRunConfigurationType.class);
    if (type == null) {
      $$$reportNull$$$0(5);
    }

    return type;
  }

  @SuppressWarnings("ALL")
  private static void $$$reportNull$$$0(int paramInt) {
    String str1;
    switch (paramInt) {
      case 4:
      case 5:
        str1 = "@NotNull method %s.%s must not return null";
        break;
      default:
        str1 = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    }

    // Codes 4 and 5 report null return values and fill two format slots; codes 0 to 3 report null
    // parameters and fill three.
    Object[] arrayOfObject = new Object[(paramInt == 4) || (paramInt == 5) ? 2 : 3];
    switch (paramInt) {
      case 4:
      case 5:
      default:
        arrayOfObject[0] =
          "com/jetbrains/cidr/execution/testing/google/AppCodeGoogleTestRunConfigurationType";
        break;
      case 0:
        arrayOfObject[0] = "project";
        break;
      case 1:
        arrayOfObject[0] = "factory";
        break;
      case 2:
        arrayOfObject[0] = "project";
        break;
      case 3:
        arrayOfObject[0] = "all";
    }

    switch (paramInt) {
      case 4:
        arrayOfObject[1] = "selectTargets";
        break;
      case 5:
        arrayOfObject[1] = "getInstance";
        break;
      case 0:
      case 1:
      case 2:
      case 3:
      default:
        arrayOfObject[1] =
          "com/jetbrains/cidr/execution/testing/google/AppCodeGoogleTestRunConfigurationType";
    }

    // For example, code 1 produces "Argument for @NotNull parameter 'factory' of <class
    // path>.createRunConfiguration must not be null".
    switch (paramInt) {
      case 0:
        arrayOfObject[2] = "createRunConfiguration";
        break;
      case 1:
        arrayOfObject[2] = "createRunConfiguration";
        break;
      case 2:
        arrayOfObject[2] = "createEditor";
        break;
      case 3:
        arrayOfObject[2] = "selectTargets";
    }

    String str2 = String.format(str1, arrayOfObject);

    // Null results throw IllegalStateException, while null arguments throw
    // IllegalArgumentException, which places the fault on the caller.
    switch (paramInt) {
      case 4:
      case 5:
        throw new IllegalStateException(str2);
      case 0:
      case 1:
      case 2:
      case 3:
      default:
        throw new IllegalArgumentException(str2);
    }
  }
}
