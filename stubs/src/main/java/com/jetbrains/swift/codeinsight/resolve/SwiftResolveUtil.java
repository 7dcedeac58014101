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

  /** The class by name, looked up by qualified name or in the module of the name, from the place; the resolver finds it, none here. */
  public static @org.jetbrains.annotations.Nullable com.jetbrains.swift.symbols.SwiftTypeSymbol findClass(@NotNull String className,
                                                                                                        @NotNull String qualifiedOrModuleName,
                                                                                                        @NotNull com.jetbrains.swift.psi.types.SwiftPlace place) {
    return null;
  }

  /** Where project and library Swift declarations are searched. */
  public static @NotNull com.intellij.psi.search.GlobalSearchScope getAllScope(@NotNull com.intellij.openapi.project.Project project) {
    return com.intellij.psi.search.GlobalSearchScope.allScope(project);
  }

  /** Hands the members of the type to the processor; only classes know their members here. */
  public static boolean processClassSymbolMembers(@NotNull com.jetbrains.swift.symbols.SwiftTypeSymbol symbol,
                                                  @NotNull com.jetbrains.swift.psi.types.SwiftSubstitutor substitutor,
                                                  @NotNull com.jetbrains.swift.codeinsight.resolve.processor.SwiftAbstractSymbolProcessor<?> processor) {
    return !(symbol instanceof com.jetbrains.swift.symbols.SwiftClassSymbol) ||
           ((com.jetbrains.swift.symbols.SwiftClassSymbol)symbol).processMembers(processor, com.intellij.psi.ResolveState.initial());
  }
}
