// Stand-in for the C/C++ language engine's OCInspection: the base of the C-family inspections, reported through the annotator.
package com.jetbrains.cidr.lang.inspections;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class OCInspection {
  public @Nls @NotNull String getDisplayName() {
    return getClass().getSimpleName();
  }

  public @Nls @NotNull String getGroupDisplayName() {
    return "C/C++";
  }
}
