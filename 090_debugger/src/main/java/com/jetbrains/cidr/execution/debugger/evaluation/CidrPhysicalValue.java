package com.jetbrains.cidr.execution.debugger.evaluation;

import com.intellij.openapi.util.Key;
import com.intellij.xdebugger.frame.XValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value that lives in the debuggee (a variable, a register, an evaluated expression), with its name, type and,
 * when it has one, its address.
 */
public class CidrPhysicalValue extends XValue {
  /** Set on a debug process whose values are shown without their addresses. */
  public static final Key<Boolean> DO_NOT_SHOW_ADDRESSES = Key.create("CidrPhysicalValue.DO_NOT_SHOW_ADDRESSES");
  /** Set on a debug process whose value texts carry markup to render. */
  public static final Key<Boolean> THREAT_VALUE_AS_RICH_TEXT = Key.create("CidrPhysicalValue.THREAT_VALUE_AS_RICH_TEXT");

  private final @NotNull String myName;
  private final @NotNull String myType;
  private final @Nullable String myExpression;

  public CidrPhysicalValue(@NotNull String name, @NotNull String type, @Nullable String expression) {
    myName = name;
    myType = type;
    myExpression = expression;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getType() {
    return myType;
  }

  /**
   * The expression that evaluates to this value; the name when none was given.
   */
  public @NotNull String getEvaluationExpression() {
    return myExpression != null ? myExpression : myName;
  }

  @Override
  public String toString() {
    return myName + ": " + myType;
  }
}
