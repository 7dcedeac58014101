// Stand-in for the host platform's CoverageRunnerData: the runner settings that mark a run as a coverage run.
package com.intellij.coverage;

import com.intellij.execution.configurations.RunnerSettings;

public class CoverageRunnerData implements RunnerSettings {
}
