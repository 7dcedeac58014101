/*
 * Extension point for plugins that take part in Xcode builds: each provider supplies extra build
 * properties as name-value pairs and gets a beforeBuild callback with the project, build
 * configuration and build action.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.BuildConfiguration;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface XcodeExternalBuildProvider {
  /**
   * Registered providers are looked up under this extension point ID.
   */
  ExtensionPointName<XcodeExternalBuildProvider> EP_NAME = ExtensionPointName.create("appcode.xcodeExternalBuildProvider");

  Map<String, String> getAdditionalBuildProperties();

  void beforeBuild(@NotNull final Project project, @NotNull BuildConfiguration buildConfiguration, @NotNull final XcodeBuildAction action);
}
