package com.jetbrains.cidr.execution.debugger.evaluation.renderers;

import com.intellij.execution.ExecutionException;
import com.jetbrains.cidr.execution.debugger.OCDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackendDriver;
import com.jetbrains.cidr.execution.debugger.backend.ValueCaster;
import com.jetbrains.cidr.execution.debugger.evaluation.OCPhysicalValue;

import org.jetbrains.annotations.NotNull;

/**
 * Renders Objective-C values through their description method.
 */

public class ObjectValueRenderer extends ValueRenderer {

  @NotNull private final ValueCaster myCaster;

  /**
   * Keeps the caster supplied by the caller; value text comes only from the description message
   * below.
   */
  public ObjectValueRenderer(@NotNull OCPhysicalValue value, @NotNull ValueCaster caster) {
    super(value);
    myCaster = caster;
  }

  @NotNull
  @Override
  protected String doComputeValue(@NotNull DebuggerBackendDriver driver) {
    try {
      // Asks the object for its description and converts it to a C string so the backend can print
      // readable text.
      String desc = "(char *)[[" + myValue.getVar().getPointer() + " description] UTF8String]";
      return driver.evaluate(getThreadId(), getFrame(), desc).getReadableValue();
    }
    catch (final ExecutionException ex) {
      OCDebuggerLog.LOG.debug(ex);
      // If the message send fails, the base renderer's value text is used instead.
      return super.doComputeValue(driver);
    }
  }
}
