// Stand-in for the C/C++ language engine's OCMessageArgumentSelector: the selector part of one Objective-C message argument.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;

public interface OCMessageArgumentSelector extends OCElement {
  @NotNull String getSelectorName();
}
