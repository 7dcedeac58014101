// Stand-in for the Swift language engine's SingleItemCollector: finds the first symbol of a name and kind.
package com.jetbrains.swift.codeinsight.resolve.processor;

import com.jetbrains.swift.psi.SwiftDeclarationKind;
import com.jetbrains.swift.psi.types.SwiftPlace;
import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EnumSet;

/**
 * Keeps the first symbol that passes the name and kind filter and stops the walk there;
 * getFoundValue gives null if none matched.
 */
public class SingleItemCollector extends SwiftAbstractSymbolProcessor<SwiftSymbol> {
  private SwiftSymbol myFound;

  public SingleItemCollector(@NotNull String name, @NotNull SwiftPlace place, @NotNull EnumSet<SwiftDeclarationKind> kinds) {
    super(name, kinds);
  }

  @Override
  protected boolean accept(@NotNull SwiftSymbol symbol) {
    myFound = symbol;
    return false;
  }

  public @Nullable SwiftSymbol getFoundValue() {
    return myFound;
  }
}
