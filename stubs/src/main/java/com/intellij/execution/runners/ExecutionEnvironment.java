// Stand-in for the host platform's ExecutionEnvironment: what a run is started with.
package com.intellij.execution.runners;

public class ExecutionEnvironment {
}
