// Stand-in for the host platform's XDebuggerUIConstants: the styles the debugger views draw values in.
package com.intellij.xdebugger.impl.ui;

import com.intellij.ui.SimpleTextAttributes;

import java.awt.Color;

public interface XDebuggerUIConstants {
  /** A value that changed since the program last stopped. */
  SimpleTextAttributes CHANGED_VALUE_ATTRIBUTES = new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, Color.BLUE);

  /** An error met while computing a value. */
  SimpleTextAttributes ERROR_MESSAGE_ATTRIBUTES = new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, Color.RED);
}
