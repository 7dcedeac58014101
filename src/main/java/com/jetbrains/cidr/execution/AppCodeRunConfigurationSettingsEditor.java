/*
 * Ties the generic run configuration settings editor to the Xcode-model build configuration and
 * target types and their helper, and leaves the actual form to subclasses.
 */
package com.jetbrains.cidr.execution;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;

import org.jetbrains.annotations.NotNull;

public abstract class AppCodeRunConfigurationSettingsEditor<RC extends AppCodeRunConfiguration>
        extends CidrRunConfigurationSettingsEditor<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, RC, AppCodeBuildConfigurationHelper> {
    public AppCodeRunConfigurationSettingsEditor(@NotNull Project project, @NotNull AppCodeBuildConfigurationHelper configHelper) {
        super(project, configHelper);
    }
}
