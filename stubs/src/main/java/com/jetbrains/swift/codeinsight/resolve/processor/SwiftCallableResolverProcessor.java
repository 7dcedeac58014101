// Stand-in for the Swift language engine's SwiftCallableResolverProcessor: collects the callables of the kinds looked for that a
// call could reach; the engine also checks arguments and types against the call, which needs its type system.
package com.jetbrains.swift.codeinsight.resolve.processor;

import com.jetbrains.swift.codeinsight.resolve.SwiftSymbolResult;
import com.jetbrains.swift.codeinsight.resolve.reference.SwiftCallableReferenceInfo;
import com.jetbrains.swift.psi.SwiftDeclarationKind;
import com.jetbrains.swift.psi.types.SwiftPlace;
import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SwiftCallableResolverProcessor<T extends SwiftSymbol> extends SwiftAbstractSymbolProcessor<T> {
  private final List<SwiftSymbolResult<T>> myResults = new ArrayList<>();

  public SwiftCallableResolverProcessor(@Nullable String name,
                                        @NotNull SwiftPlace place,
                                        @NotNull EnumSet<SwiftDeclarationKind> kinds,
                                        @NotNull SwiftCallableReferenceInfo callInfo,
                                        int argumentIndex,
                                        boolean allowPartialResolve) {
    super(name, kinds);
  }

  @Override
  protected boolean accept(@NotNull T symbol) {
    myResults.add(new SwiftSymbolResult<>(symbol));
    return true;
  }

  public @NotNull List<SwiftSymbolResult<T>> getResults() {
    return myResults;
  }
}
