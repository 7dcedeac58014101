// Stand-in for the C/C++ language engine's OCTemplateArgumentList.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface OCTemplateArgumentList extends OCElement {
  @NotNull List<? extends OCElement> getArguments();
}
