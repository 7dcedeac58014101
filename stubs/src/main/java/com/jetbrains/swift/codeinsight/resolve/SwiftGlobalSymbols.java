// Stand-in for the Swift language engine's SwiftGlobalSymbols: the top-level symbols of a module.
package com.jetbrains.swift.codeinsight.resolve;

import com.jetbrains.swift.codeinsight.resolve.processor.SwiftSymbolProcessor;
import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public interface SwiftGlobalSymbols {
  SwiftGlobalSymbols EMPTY = List::of;

  @NotNull Collection<SwiftSymbol> getSymbols();

  /** Hands every symbol to the processor; false when the processor stopped. */
  default boolean process(@NotNull SwiftSymbolProcessor processor, @NotNull ProcessingContext context) {
    for (SwiftSymbol symbol : getSymbols()) {
      if (!processor.process(symbol)) return false;
    }
    return true;
  }

  /** Where a module's global symbols come from. */
  enum SymbolsOrigin {
    SWIFT, OBJC
  }

  /** What one walk over the symbols keeps. */
  final class ProcessingContext {
  }
}
