package com.jetbrains.cidr.execution.debugger.evaluation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A key-value entry of a dictionary value, at its position in the dictionary.
 */
public class CidrDictionaryEntryValue extends CidrPhysicalValue {
  private final int myIndex;

  public CidrDictionaryEntryValue(@NotNull String name, @NotNull String type, @Nullable String expression, int index) {
    super(name, type, expression);
    myIndex = index;
  }

  public int getIndex() {
    return myIndex;
  }
}
