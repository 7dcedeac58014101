// Stand-in for the Swift language engine's SwiftClassSymbol: a class declared in Swift code.
package com.jetbrains.swift.symbols;

import com.intellij.psi.ResolveState;
import com.jetbrains.swift.codeinsight.resolve.processor.SwiftAbstractSymbolProcessor;
import org.jetbrains.annotations.NotNull;

public interface SwiftClassSymbol extends SwiftTypeSymbol {
  /** Hands the class's members to the processor; false when it stopped. */
  boolean processMembers(@NotNull SwiftAbstractSymbolProcessor<?> processor, @NotNull ResolveState state);
}
