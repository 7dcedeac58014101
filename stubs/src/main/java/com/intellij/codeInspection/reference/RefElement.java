// Stand-in for the host platform's RefElement: the reference-graph node of one PSI element.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface RefElement extends RefEntity {
  @Nullable PsiElement getPsiElement();
}
