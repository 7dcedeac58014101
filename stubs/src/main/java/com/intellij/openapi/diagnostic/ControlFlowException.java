// Stand-in for the host platform's marker of exceptions that steer control flow and are never logged.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}
