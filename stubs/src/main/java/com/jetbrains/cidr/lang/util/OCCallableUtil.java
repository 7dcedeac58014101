// Stand-in for the C/C++ language engine's OCCallableUtil: questions about functions answered from their types.
package com.jetbrains.cidr.lang.util;

import com.jetbrains.cidr.lang.psi.OCCallable;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import org.jetbrains.annotations.NotNull;

public final class OCCallableUtil {
  private OCCallableUtil() {
  }

  public static boolean hasVoidReturnType(@NotNull OCCallable callable, @NotNull OCResolveContext context) {
    return callable.getReturnType().isVoid();
  }
}
