// Stand-in for the host platform's DebuggerSettingsCategory: the sections of the debugger settings.
package com.intellij.xdebugger.settings;

public enum DebuggerSettingsCategory {
  ROOT, GENERAL, DATA_VIEWS, STEPPING, HOTSWAP
}
