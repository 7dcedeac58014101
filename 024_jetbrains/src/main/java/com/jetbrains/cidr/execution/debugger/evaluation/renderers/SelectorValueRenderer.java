/*
 * Displays an Objective-C SEL value by having the debugged process call sel_getName on it and
 * showing the returned name as plain text.
 */
package com.jetbrains.cidr.execution.debugger.evaluation.renderers;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.execution.debugger.OCDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackendDriver;
import com.jetbrains.cidr.execution.debugger.evaluation.OCPhysicalValue;

import org.jetbrains.annotations.NotNull;

/**
 * Renders SEL values.
 */

public class SelectorValueRenderer extends ValueRenderer {

  public SelectorValueRenderer(OCPhysicalValue value) {
    super(value);
  }

  @NotNull
  @Override
  protected String doComputeValue(@NotNull DebuggerBackendDriver driver) {
    try {
      // sel_getName returns a C string, cast to char * so the backend prints it as text.
      final String toEval = "(char *)sel_getName(" + myValue.getReferenceExpression() + ")";
      String result = driver.evaluate(getThreadId(), getFrame(), toEval).getReadableValue();
      // The backend prints the string quoted and escaped, so quotes are stripped and escapes
      // undone to show the bare selector name.
      return StringUtil.unescapeStringCharacters(StringUtil.unquoteString(result)); // we can have quotes inside
    }
    catch (ExecutionException ex) {
      OCDebuggerLog.LOG.debug(ex);
      // If the call fails, the base renderer's value text is shown instead.
      return super.doComputeValue(driver);
    }
  }
}
