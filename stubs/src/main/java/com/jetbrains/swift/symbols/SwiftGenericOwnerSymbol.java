// Stand-in for the Swift language engine's SwiftGenericOwnerSymbol: a declaration with generic parameters.
package com.jetbrains.swift.symbols;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface SwiftGenericOwnerSymbol extends SwiftSymbol {
  @NotNull List<SwiftGenericParameterSymbol> getGenericParameters();
}
