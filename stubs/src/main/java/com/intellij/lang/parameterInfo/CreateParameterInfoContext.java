// Stand-in for the host platform's CreateParameterInfoContext: the start of a parameter-info popup, with the items it will show.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface CreateParameterInfoContext extends ParameterInfoContext {
  Object[] getItemsToShow();

  void setItemsToShow(Object[] items);

  void showHint(@NotNull PsiElement element, int offset, @NotNull ParameterInfoHandler handler);
}
