// Stand-in for the product's debugger driver configuration (the debugger engine, which would outgrow all its callers): how a debugger driver is started.
package com.jetbrains.cidr.execution.debugger.backend;

public abstract class DebuggerDriverConfiguration {
}
