/*
 * Registers the "Embedded GDB Server" run configuration type on top of the CMake run configuration
 * type. One anonymous factory, held in a field, creates every CustomGdbServerRunConfiguration with
 * an empty name. createEditor supplies the settings editor built with this type's project helper.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.custom;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationSingletonPolicy;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.jetbrains.cidr.cpp.execution.CMakeRunConfigurationType;

import icons.CLionEmbeddedIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomGdbServerConfigurationType extends CMakeRunConfigurationType {
  public static final String TYPE_ID = "com.jetbrains.cidr.embedded.customgdbserver.type";
  private static final String FACTORY_ID = "com.jetbrains.cidr.embedded.customgdbserver.factory";

  /**
   * Serves as the template factory and as the factory bound to each configuration created by
   * createRunConfiguration.
   */
  @NotNull
  private final ConfigurationFactory factory = new ConfigurationFactory(this) {
    @Override
    @NotNull
    public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
      return new CustomGdbServerRunConfiguration(project, factory, "");
    }

    @NotNull
    @Override
    public RunConfigurationSingletonPolicy getSingletonPolicy() {
      // Only one run of a configuration of this type may be active at a time; starting it again
      // asks to stop the running one.
      return RunConfigurationSingletonPolicy.SINGLE_INSTANCE_ONLY;
    }

    @NotNull
    @Override
    public String getId() {
      return FACTORY_ID;
    }
  };

  public CustomGdbServerConfigurationType() {
    super(
      TYPE_ID,
      FACTORY_ID,
      "Embedded GDB Server",
      "Downloads and Runs Applications using 3rd party's GDB Server",
      NotNullLazyValue.createConstantValue(CLionEmbeddedIcons.CustomGdbRunConfiguration)
    );
  }

  @Override
  @NotNull
  public CustomGdbServerRunConfigurationSettingsEditor createEditor(@NotNull Project project) {
    return new CustomGdbServerRunConfigurationSettingsEditor(project, getHelper(project));
  }

  @NotNull
  @Override
  protected CustomGdbServerRunConfiguration createRunConfiguration(
    @NotNull final Project project,
    @NotNull final ConfigurationFactory configurationFactory
  ) {
    // The new configuration is bound to this type's own factory field, not to the
    // configurationFactory argument.
    return new CustomGdbServerRunConfiguration(project, factory, "");
  }

  @Nullable
  @Override
  public String getHelpTopic() {
    return "rundebugconfigs.embedgdbserver";
  }
}
