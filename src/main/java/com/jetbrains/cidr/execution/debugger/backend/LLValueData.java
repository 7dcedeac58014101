package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the debugger engine reports for a value: its text, an optional longer description (a summary) and whether
 * it has children to expand.
 */
public class LLValueData {
  @NotNull private final String myValue;
  @Nullable private final String myDescription;
  private final boolean myHasLongerDescription;
  private final boolean myMayHaveChildren;
  private final boolean myIsDynamic;

  public LLValueData(@NotNull String value,
                     @Nullable String description,
                     boolean hasLongerDescription,
                     boolean mayHaveChildren,
                     boolean isDynamic) {
    myValue = value;
    myDescription = description;
    myHasLongerDescription = hasLongerDescription;
    myMayHaveChildren = mayHaveChildren;
    myIsDynamic = isDynamic;
  }

  @NotNull
  public String getValue() {
    return myValue;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  public boolean hasLongerDescription() {
    return myHasLongerDescription;
  }

  public boolean mayHaveChildren() {
    return myMayHaveChildren;
  }

  public boolean isDynamic() {
    return myIsDynamic;
  }

  @Override
  public String toString() {
    return myDescription != null ? myValue + " " + myDescription : myValue;
  }

  /**
   * The value as an integer, written in decimal or in hexadecimal with "0x" (a leading minus allowed).
   *
   * @throws NumberFormatException when the value is no integer
   */
  public long intValue() {
    String value = myValue.trim();
    boolean negative = value.startsWith("-");
    if (negative) value = value.substring(1);
    long result = value.startsWith("0x") || value.startsWith("0X")
                  ? Long.parseUnsignedLong(value.substring(2), 16)
                  : Long.parseUnsignedLong(value);
    return negative ? -result : result;
  }

  /**
   * Whether the value text holds exactly one hex literal, the form a pointer's value takes.
   */
  public boolean isPointer() {
    return LLValue.getPointer(myValue) != null;
  }

  /**
   * Whether the value is a pointer other than the null pointer.
   */
  public boolean isValidPointer() {
    String pointer = LLValue.getPointer(myValue);
    return pointer != null && !pointer.equals("0x0");
  }

  /**
   * The address a pointer value holds, null when the value is no pointer.
   */
  public @Nullable com.jetbrains.cidr.execution.debugger.memory.Address getPointerAddress() {
    return com.jetbrains.cidr.execution.debugger.memory.Address.parseHexStringOrNull(LLValue.getPointer(myValue));
  }
}
