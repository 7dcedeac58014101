// Stand-in for the host platform's TransferableWrapper: dragged IDE elements.
package com.intellij.ide.dnd;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface TransferableWrapper {
  PsiElement @Nullable [] getPsiElements();
}
