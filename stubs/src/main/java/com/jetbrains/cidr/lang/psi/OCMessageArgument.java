// Stand-in for the C/C++ language engine's OCMessageArgument: one "selector: expression" argument of an Objective-C message.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCMessageArgument extends OCElement {
  @NotNull OCMessageArgumentSelector getArgumentSelector();

  @Nullable OCExpression getArgumentExpression();
}
