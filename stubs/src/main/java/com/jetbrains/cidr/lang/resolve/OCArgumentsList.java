// Stand-in for the C/C++ language engine's OCArgumentsList: the arguments of a call, as the overload resolution sees them.
package com.jetbrains.cidr.lang.resolve;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class OCArgumentsList<T> {
  private final List<T> myArguments;

  public OCArgumentsList(@NotNull List<T> arguments) {
    myArguments = arguments;
  }

  public @NotNull List<T> getArguments() {
    return myArguments;
  }
}
