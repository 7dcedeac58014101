// Stand-in for the C/C++ language engine's OCCallable: a function, method or lambda with a body.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.types.OCType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCCallable extends OCElement {
  @NotNull OCType getReturnType();

  @Nullable OCBlockStatement getBody();
}
