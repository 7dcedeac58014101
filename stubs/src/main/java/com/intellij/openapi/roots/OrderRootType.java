// Stand-in for the host platform's OrderRootType: the kind of an SDK or library root (classes, sources).
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

public class OrderRootType {
  public static final OrderRootType CLASSES = new OrderRootType("CLASSES");
  public static final OrderRootType SOURCES = new OrderRootType("SOURCES");

  private final String myName;

  protected OrderRootType(@NotNull String name) {
    myName = name;
  }

  public @NotNull String name() {
    return myName;
  }
}
