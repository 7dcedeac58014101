// Stand-in for the host platform's XSmartStepIntoHandler: finds the calls of a line that smart step into may enter.
package com.intellij.xdebugger.stepping;

public abstract class XSmartStepIntoHandler<Variant extends XSmartStepIntoVariant> {
}
