// Stand-in for the C/C++ language engine's OCReferenceExpression.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.symbols.OCSymbol;
import org.jetbrains.annotations.Nullable;

public interface OCReferenceExpression extends OCExpression {
  @Nullable OCReferenceElement getReferenceElement();

  @Nullable OCSymbol resolveToSymbol();
}
