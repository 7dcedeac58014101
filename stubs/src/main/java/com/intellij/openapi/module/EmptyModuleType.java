// Stand-in for the host platform's EmptyModuleType: the type of a module with no particular kind.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public final class EmptyModuleType extends ModuleType<Object> {
  private static final EmptyModuleType INSTANCE = new EmptyModuleType();

  private EmptyModuleType() {
    super("EMPTY_MODULE");
  }

  public static @NotNull EmptyModuleType getInstance() {
    return INSTANCE;
  }
}
