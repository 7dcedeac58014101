// Stand-in for the host platform's XFullValueEvaluator: computes the whole text of a value shown cut short.
package com.intellij.xdebugger.frame;

public abstract class XFullValueEvaluator {
}
