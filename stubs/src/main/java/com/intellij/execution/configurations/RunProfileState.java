// Stand-in for the host platform's RunProfileState: the prepared state a run profile is executed from.
package com.intellij.execution.configurations;

public interface RunProfileState {
}
