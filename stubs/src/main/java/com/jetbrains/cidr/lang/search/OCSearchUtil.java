// Stand-in for the C/C++ language engine's OCSearchUtil: walks of class hierarchies through the symbol tables, which are not here.
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolWithParent;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class OCSearchUtil {
  private OCSearchUtil() {
  }

  /** Hands the same members of the classes above and below to the processor; none are known here. */
  public static boolean processMembersHierarchy(@NotNull OCSymbolWithParent symbol, @NotNull Processor<? super OCSymbol> processor,
                                                boolean includeSelf, boolean down, boolean up, @NotNull Project project) {
    return true;
  }

  /** The symbols tied to the struct (its typedefs, its Objective-C counterpart); none are known here. */
  public static @NotNull List<OCSymbol> getRelatedSymbols(@NotNull OCStructSymbol symbol, @NotNull Project project) {
    return List.of();
  }

  /** Passes the member's declarations up and down its class hierarchy to the processor; there is no hierarchy without symbol tables. */
  public static <T extends com.jetbrains.cidr.lang.symbols.OCSymbol> boolean processMembersHierarchy(@NotNull T symbol, @NotNull Processor<? super T> processor,
                                                                                                   boolean includeSelf, boolean down, @NotNull Project project) {
    return true;
  }
}
