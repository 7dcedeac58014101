// Stand-in for the host platform's RunConfigurationWithSuppressedDefaultRunAction: marks a run configuration that offers no plain Run action.
package com.intellij.execution.runners;

public interface RunConfigurationWithSuppressedDefaultRunAction {
}
