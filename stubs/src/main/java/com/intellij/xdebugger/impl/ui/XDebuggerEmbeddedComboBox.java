// Stand-in for the host platform's XDebuggerEmbeddedComboBox: the expression combo box shown inside the debugger's tree.
package com.intellij.xdebugger.impl.ui;

import javax.swing.JComboBox;

public class XDebuggerEmbeddedComboBox<T> extends JComboBox<T> {
}
