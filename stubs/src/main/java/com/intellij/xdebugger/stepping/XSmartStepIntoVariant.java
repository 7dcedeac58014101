// Stand-in for the host platform's XSmartStepIntoVariant: one call of a line that smart step into may enter.
package com.intellij.xdebugger.stepping;

public abstract class XSmartStepIntoVariant {
  public abstract String getText();
}
