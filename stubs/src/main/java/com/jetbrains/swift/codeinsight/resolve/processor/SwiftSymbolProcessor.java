// Stand-in for the Swift language engine's SwiftSymbolProcessor: takes the Swift symbols a lookup finds; false stops it.
package com.jetbrains.swift.codeinsight.resolve.processor;

import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.NotNull;

public interface SwiftSymbolProcessor {
  boolean process(@NotNull SwiftSymbol symbol);
}
