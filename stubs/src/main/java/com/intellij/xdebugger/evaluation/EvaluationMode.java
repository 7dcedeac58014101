// Stand-in for the host platform's EvaluationMode: whether an expression is one line or a code fragment.
package com.intellij.xdebugger.evaluation;

public enum EvaluationMode {
  EXPRESSION, CODE_FRAGMENT
}
