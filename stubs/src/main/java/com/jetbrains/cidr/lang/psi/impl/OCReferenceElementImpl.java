// Stand-in for the C/C++ language engine's OCReferenceElementImpl: the resolve of a name reference. Without the engine no call
// arguments are found and no constructor is chosen.
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.openapi.util.Ref;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.resolve.OCArgumentsList;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.types.OCType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public final class OCReferenceElementImpl {
  private OCReferenceElementImpl() {
  }

  public static boolean findArgumentsFromContext(@NotNull OCReferenceElement element, @NotNull OCResolveContext context,
                                                 @NotNull Ref<List<OCExpression>> args, @NotNull Ref<OCArgumentsList<OCExpression>> arguments) {
    return false;
  }

  public static @Nullable OCSymbol resolveToConstructors(@NotNull OCReferenceElement element, @NotNull Collection<? extends OCSymbol> structs,
                                                         @NotNull OCType type, @Nullable OCArgumentsList<OCExpression> arguments,
                                                         @NotNull OCResolveContext context) {
    return null;
  }

  /** The symbol a name after the qualifier is added to; none without symbol tables. */
  public static @Nullable OCSymbol getAppropriateToAppendSymbol(@NotNull com.jetbrains.cidr.lang.psi.OCCppNamespaceQualifier qualifier,
                                                                @NotNull OCResolveContext context) {
    return null;
  }
}
