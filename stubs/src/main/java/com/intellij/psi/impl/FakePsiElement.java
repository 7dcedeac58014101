// Stand-in for the host platform's FakePsiElement: a PSI element that stands for something outside any syntax tree.
package com.intellij.psi.impl;

import org.jetbrains.annotations.Nullable;

public abstract class FakePsiElement extends PsiElementBase {
  public @Nullable String getPresentableText() {
    return null;
  }

  public @org.jetbrains.annotations.Nullable String getName() {
    return null;
  }
}
