// Stand-in for the host database tool's Dbms: a database product known by its name.
package com.intellij.database;

import org.jetbrains.annotations.NotNull;

public final class Dbms {
  private final String myName;

  public Dbms(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
