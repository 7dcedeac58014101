// Stand-in for the Swift language engine's SwiftResolveUtil: questions the resolver answers about symbols.
package com.jetbrains.swift.codeinsight.resolve;

import com.jetbrains.swift.symbols.SwiftCanBeStatic;
import com.jetbrains.swift.symbols.SwiftSymbol;
import org.jetbrains.annotations.NotNull;

public final class SwiftResolveUtil {
  private SwiftResolveUtil() {
  }

  /** Whether the member belongs to the type rather than to its instances. */
  public static boolean isClassOrStatic(@NotNull SwiftSymbol symbol) {
    return symbol instanceof SwiftCanBeStatic && ((SwiftCanBeStatic)symbol).isStatic();
  }
}
