// Stand-in for the C/C++ language engine's OCStructType: the type of a struct, class, union or enum symbol.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCStructType implements OCType {
  private final OCStructSymbol mySymbol;

  public OCStructType(@NotNull OCStructSymbol symbol) {
    mySymbol = symbol;
  }

  public @NotNull OCStructSymbol getSymbol() {
    return mySymbol;
  }

  @Override
  public @Nullable String getName() {
    return mySymbol.getName();
  }

  @Override
  public @NotNull OCType resolve(@NotNull OCResolveContext context) {
    return this;
  }

  @Override
  public @NotNull String getCanonicalName(@NotNull OCResolveContext context) {
    return mySymbol.getName();
  }

  /** Whether the symbol is an enum; the symbol kinds here do not tell enums apart. */
  public boolean isEnum() {
    return false;
  }

  public boolean isEnumClass() {
    return false;
  }

  public @NotNull java.util.List<OCStructSymbol> getStructs() {
    return java.util.List.of(mySymbol);
  }

  public boolean isPredeclaration() {
    return mySymbol.isPredeclaration();
  }

  /**
   * Passes the members of the struct's base types with this name that the filter accepts to the
   * consumer, until it answers true; no member tables here, so none is passed.
   */
  public static boolean processMembersInBaseTypes(@NotNull OCStructSymbol struct,
                                                  @NotNull String name,
                                                  boolean includeSelf,
                                                  boolean includePrivate,
                                                  @NotNull com.intellij.util.Processor<com.jetbrains.cidr.lang.symbols.OCSymbol> filter,
                                                  @NotNull com.intellij.util.Processor<com.jetbrains.cidr.lang.symbols.OCSymbol> consumer,
                                                  @NotNull OCResolveContext context) {
    return true;
  }
}
