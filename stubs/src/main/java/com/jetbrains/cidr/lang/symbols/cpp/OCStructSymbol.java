// Stand-in for the C/C++ language engine's OCStructSymbol: a struct or class with its base classes.
package com.jetbrains.cidr.lang.symbols.cpp;

import com.intellij.util.PairProcessor;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;

public interface OCStructSymbol extends OCSymbolWithQualifiedName {
  /** Passes each base class, with how it is inherited, to the processor until it answers false; false when stopped. */
  boolean processAllBaseClasses(@NotNull OCResolveContext context, @NotNull PairProcessor<OCSymbol, Object> processor, boolean includeSelf);

  boolean processAllBaseClasses(@NotNull PairProcessor<OCSymbol, Object> processor, @NotNull OCResolveContext context);

  /** The base classes as written; none without symbol tables. */
  default @NotNull java.util.List<com.jetbrains.cidr.lang.types.OCType> getBaseCppClasses(@NotNull OCResolveContext context) {
    return java.util.List.of();
  }

  /** Passes each field of the struct to the processor until it answers false; none without symbol tables. */
  default boolean processFields(@NotNull com.intellij.util.Processor<? super OCDeclaratorSymbol> processor) {
    return true;
  }

  /** Whether the struct is declared without a name. */
  default boolean isUnnamed() {
    return getName().isEmpty();
  }
}
