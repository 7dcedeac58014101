// Stand-in for the host platform's PsiElementNavigationItem: a navigation item that stands for a PSI element.
package com.intellij.navigation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface PsiElementNavigationItem extends NavigationItem {
  @Nullable PsiElement getTargetElement();
}
