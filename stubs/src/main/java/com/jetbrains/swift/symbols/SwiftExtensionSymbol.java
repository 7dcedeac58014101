// Stand-in for the Swift language engine's SwiftExtensionSymbol: an extension of a type.
package com.jetbrains.swift.symbols;

import org.jetbrains.annotations.Nullable;

public interface SwiftExtensionSymbol extends SwiftTypeSymbol {
  /** The type the extension extends; null when it does not resolve. */
  @Nullable SwiftTypeSymbol resolveBaseTypeSymbol();
}
