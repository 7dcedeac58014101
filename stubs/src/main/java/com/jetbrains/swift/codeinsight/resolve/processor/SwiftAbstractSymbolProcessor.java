// Stand-in for the Swift language engine's SwiftAbstractSymbolProcessor: takes the symbols a resolve walk meets, of the kinds it
// looks for.
package com.jetbrains.swift.codeinsight.resolve.processor;

import com.intellij.psi.ResolveState;
import com.jetbrains.swift.psi.SwiftDeclarationKind;
import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EnumSet;

public abstract class SwiftAbstractSymbolProcessor<T extends SwiftSymbol> {
  public static final EnumSet<SwiftDeclarationKind> FUNCTION_KINDS =
    EnumSet.of(SwiftDeclarationKind.functionDeclaration, SwiftDeclarationKind.globalFunction, SwiftDeclarationKind.localFunction,
               SwiftDeclarationKind.method);

  private final @Nullable String myName;
  private final @NotNull EnumSet<SwiftDeclarationKind> myKinds;

  protected SwiftAbstractSymbolProcessor(@Nullable String name, @NotNull EnumSet<SwiftDeclarationKind> kinds) {
    myName = name;
    myKinds = kinds;
  }

  /** Takes the symbol when its name (if one is looked for) and kind match; false stops the walk. */
  @SuppressWarnings("unchecked")
  public boolean execute(@NotNull SwiftSymbol symbol, @NotNull ResolveState state) {
    if (myName != null && !myName.equals(symbol.getName())) return true;
    if (!myKinds.contains(symbol.getDeclarationKind())) return true;
    return accept((T)symbol);
  }

  protected abstract boolean accept(@NotNull T symbol);
}
