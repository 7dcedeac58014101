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

  /** The class of the module by name, seen from the place in the configuration; the resolver finds it, none here. */
  public static @org.jetbrains.annotations.Nullable com.jetbrains.swift.symbols.SwiftTypeSymbol findClass(@NotNull String className,
                                                                                                        @NotNull String moduleName,
                                                                                                        @NotNull com.jetbrains.swift.psi.types.SwiftPlace place,
                                                                                                        @NotNull com.jetbrains.cidr.lang.workspace.OCResolveConfiguration configuration) {
    return null;
  }
}
