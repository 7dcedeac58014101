// Stand-in for the web deployment plug-in's DeploymentConfigChangeListener: told when deployment settings change.
package com.jetbrains.plugins.webDeployment;

public interface DeploymentConfigChangeListener {
  default void deploymentConfigChanged() {
  }

  default void optionsChanged() {
  }

  default void excludedPathsChanged() {
  }
}
