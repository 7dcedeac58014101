// Stand-in for the data-flow engine's OCNode: a node of a callable's control-flow graph, with the nodes it jumps to.
package com.jetbrains.cidr.lang.dfa;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class OCNode {
  private final PsiElement myElement;
  private final List<OCNode> myJumpTargets = new ArrayList<>();

  public OCNode(@Nullable PsiElement element) {
    myElement = element;
  }

  /** The element the node stands for; null for the graph's entry and exit. */
  public @Nullable PsiElement getElement() {
    return myElement;
  }

  /** The nodes control goes to from here, in statement order. */
  public @NotNull List<OCNode> getJumpTargets() {
    return myJumpTargets;
  }
}
