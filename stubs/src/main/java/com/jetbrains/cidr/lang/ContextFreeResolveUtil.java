// Stand-in for the C/C++ language engine's ContextFreeResolveUtil: resolves a class by name alone through the global symbols.
package com.jetbrains.cidr.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContextFreeResolveUtil {
  private ContextFreeResolveUtil() {
  }

  public static @Nullable OCClassSymbol resolveToClass(@Nullable String name, @NotNull Project project) {
    if (name == null) return null;
    Ref<OCClassSymbol> result = new Ref<>();
    OCGlobalProjectSymbolsCache.processTopLevelSymbols(project, symbol -> {
      if (symbol instanceof OCClassSymbol) {
        result.set((OCClassSymbol)symbol);
        return false;
      }
      return true;
    }, name);
    return result.get();
  }

  public static @Nullable com.jetbrains.cidr.lang.symbols.OCSymbol resolveToProperty(@Nullable String name, @NotNull OCClassSymbol aClass, @NotNull Project project) {
    // Always null in this stub, whatever the name; the language engine's version looks the
    // property up in the class.
    return null;
  }
}
