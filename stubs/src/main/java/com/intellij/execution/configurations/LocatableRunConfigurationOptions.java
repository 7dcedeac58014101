// Stand-in for the host platform's LocatableRunConfigurationOptions: the stored state of a run
// configuration made from a place in the code.
package com.intellij.execution.configurations;

public class LocatableRunConfigurationOptions extends RunConfigurationOptions {
}
