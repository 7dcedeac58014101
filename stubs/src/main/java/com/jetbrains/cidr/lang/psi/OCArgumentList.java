// Stand-in for the C/C++ language engine's OCArgumentList: the arguments of a call or initializer.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface OCArgumentList extends OCElement {
  @NotNull List<OCExpression> getArguments();
}
