// Stand-in for the debugger's CidrDebuggerTypesHelper: what a language's debugger support asks about the types of the debugged process.
package com.jetbrains.cidr.execution.debugger.evaluation;

import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import org.jetbrains.annotations.NotNull;

public abstract class CidrDebuggerTypesHelper {
  protected final CidrDebugProcess myProcess;

  protected CidrDebuggerTypesHelper(@NotNull CidrDebugProcess process) {
    myProcess = process;
  }
}
