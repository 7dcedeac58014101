// Stand-in for the host platform's XBreakpointProperties: the settings a kind of breakpoint keeps for each breakpoint.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.components.PersistentStateComponent;

public abstract class XBreakpointProperties<T> implements PersistentStateComponent<T> {
}
