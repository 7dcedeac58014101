// Stand-in for the C/C++ language engine's OCGlobalProjectSymbolsCache: without symbol tables there are no symbols to walk.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCGlobalProjectSymbolsCache {
  public static boolean processTopLevelSymbols(@NotNull Project project, @NotNull Processor<? super OCSymbol> processor, @Nullable String name) {
    return true;
  }

  public static boolean processTopLevelAndMemberSymbols(@NotNull Project project, @NotNull Processor<? super OCSymbol> processor,
                                                        @Nullable String name) {
    return true;
  }

  public static boolean processTopLevelAndMemberSymbols(@NotNull Project project, @NotNull Processor<? super OCSymbol> processor,
                                                        @Nullable String name, boolean withMacros) {
    return true;
  }

  /** Hands the names that are aliases (typedefs, using) of the type name to the processor; none without symbol tables. */
  public static boolean processAliasNamesForType(@NotNull Project project, @NotNull String typeName, @NotNull Processor<? super String> processor) {
    return true;
  }

  /** The global symbols built from the project's symbol tables; the engine fills them, none here. */
  public static final class OCSymbols {
  }
}
