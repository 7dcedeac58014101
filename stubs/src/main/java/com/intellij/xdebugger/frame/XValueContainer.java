// Stand-in for the host platform's XValueContainer: a node of the debugger's variables tree.
package com.intellij.xdebugger.frame;

public abstract class XValueContainer {
}
