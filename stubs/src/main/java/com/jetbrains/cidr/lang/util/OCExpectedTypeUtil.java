// Stand-in for the C/C++ language engine's OCExpectedTypeUtil: the type an expression's place asks for; without the engine's type system none is known.
package com.jetbrains.cidr.lang.util;

import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.types.OCType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCExpectedTypeUtil {
  private OCExpectedTypeUtil() {
  }

  public static @Nullable OCType getExpectedType(@NotNull OCExpression expression, @NotNull OCResolveContext context) {
    return null;
  }
}
