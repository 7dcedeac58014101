package com.jetbrains.cidr.execution.debugger.evaluation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element of a collection value, at its position in the collection.
 */
public class CidrElementValue extends CidrPhysicalValue {
  private final int myIndex;

  public CidrElementValue(@NotNull String name, @NotNull String type, @Nullable String expression, int index) {
    super(name, type, expression);
    myIndex = index;
  }

  public int getIndex() {
    return myIndex;
  }
}
