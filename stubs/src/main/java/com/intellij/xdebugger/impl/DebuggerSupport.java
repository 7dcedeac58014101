// Stand-in for the host platform's DebuggerSupport: the debugger kind whose handlers the debugger actions use.
package com.intellij.xdebugger.impl;

public class DebuggerSupport {
}
