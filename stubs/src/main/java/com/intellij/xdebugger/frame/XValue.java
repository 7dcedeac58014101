// Stand-in for the host platform's XValue: a value shown in the debugger's variables tree.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
}
