// Stand-in for the C/C++ language engine's OCMacroCall: a macro invocation in the tree.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public interface OCMacroCall extends OCElement {
  /** Passes each leaf of the expansion to the processor, until it answers false. */
  boolean processExpansionLeaves(@NotNull Processor<? super PsiElement> processor);

  OCReferenceElement getMacroReferenceElement();

  @NotNull java.util.List<OCMacroCallArgument> getArguments();

  com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol resolveToSymbol();

  /** The expression the macro expands to; none without the engine's preprocessor. */
  default @org.jetbrains.annotations.Nullable OCExpression getExpansionExpression() {
    return null;
  }
}
