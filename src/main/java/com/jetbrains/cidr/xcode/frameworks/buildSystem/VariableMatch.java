package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NotNull;

/**
 * A variable reference found in a build setting value: {@code $(NAME)}, {@code ${NAME}} or
 * {@code $NAME}, spanning [start, end) of the value.
 */
public final class VariableMatch {
  @NotNull private final String myName;
  private final int myStart;
  private final int myEnd;

  public VariableMatch(@NotNull String name, int start, int end) {
    myName = name;
    myStart = start;
    myEnd = end;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public int getStart() {
    return myStart;
  }

  public int getEnd() {
    return myEnd;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VariableMatch && myName.equals(((VariableMatch)o).myName) && myStart == ((VariableMatch)o).myStart && myEnd == ((VariableMatch)o).myEnd;
  }

  @Override
  public int hashCode() {
    return (myName.hashCode() * 31 + myStart) * 31 + myEnd;
  }
}
