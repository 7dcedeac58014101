package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

/**
 * A module (executable or shared library) loaded in the debugged process, known by the name or path the engine reports.
 */
public final class LLModule {
  @NotNull private final String myName;

  public LLModule(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LLModule && ((LLModule)o).myName.equals(myName);
  }

  @Override
  public int hashCode() {
    return myName.hashCode();
  }

  @Override
  public String toString() {
    return myName;
  }

  /**
   * The module's file as the engine names it (the name it is known by).
   */
  @NotNull
  public String getPath() {
    return myName;
  }
}
