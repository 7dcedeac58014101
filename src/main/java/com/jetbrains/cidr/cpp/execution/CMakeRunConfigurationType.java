package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * A run configuration type whose configurations build and run a target of the CMake model: one
 * factory, made with the type's factory id, that hands the type's own configurations out.
 */
public abstract class CMakeRunConfigurationType extends ConfigurationTypeBase {
  protected CMakeRunConfigurationType(@NotNull String id,
                                      @NotNull String factoryId,
                                      @NotNull String displayName,
                                      @Nullable String description,
                                      @NotNull NotNullLazyValue<? extends Icon> icon) {
    super(id, displayName, description, icon);
    addFactory(new ConfigurationFactory(this) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        return createRunConfiguration(project, this);
      }

      @Override
      public @NotNull String getId() {
        return factoryId;
      }
    });
  }

  /** The helper that finds the CMake targets and their build configurations in the project (one per project, keeping its target types). */
  public static @NotNull CMakeBuildConfigurationHelper getHelper(@NotNull Project project) {
    return project.getService(CMakeBuildConfigurationHelper.class);
  }

  /** The settings editor of this type's configurations. */
  public abstract @NotNull SettingsEditor<? extends CMakeAppRunConfiguration> createEditor(@NotNull Project project);

  protected abstract @NotNull CMakeAppRunConfiguration createRunConfiguration(@NotNull Project project,
                                                                             @NotNull ConfigurationFactory configurationFactory);
}
