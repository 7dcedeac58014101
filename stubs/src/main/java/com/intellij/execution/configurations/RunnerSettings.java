// Stand-in for the host platform's RunnerSettings: a runner's options of one run configuration.
package com.intellij.execution.configurations;

public interface RunnerSettings {
}
