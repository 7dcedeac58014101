// Stand-in for the host platform's RunConfigurationOptions: the stored state of a run configuration.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;

public abstract class RunConfigurationOptions extends BaseState {
}
