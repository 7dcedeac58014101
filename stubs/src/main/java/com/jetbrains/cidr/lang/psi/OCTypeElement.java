// Stand-in for the C/C++ language engine's OCTypeElement: a type as written.
package com.jetbrains.cidr.lang.psi;

import com.jetbrains.cidr.lang.types.OCType;
import org.jetbrains.annotations.NotNull;

public interface OCTypeElement extends OCElement {
  @NotNull OCType getType();
}
