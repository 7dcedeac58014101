/*
 * Accepts any non-empty new name when a localized string is renamed. The pattern limits this check
 * to that element type, and no rule on the characters or format of the name is applied.
 */
package com.jetbrains.cidr.strings;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenameInputValidator;
import com.intellij.util.ProcessingContext;
import com.jetbrains.cidr.lang.psi.OCLocalizedString;

public class OCLocalizedStringRenameInputValidator implements RenameInputValidator {

  @Override
  public ElementPattern<? extends PsiElement> getPattern() {
    return PlatformPatterns.psiElement(OCLocalizedString.class);
  }

  @Override
  public boolean isInputValid(String newName, PsiElement element, ProcessingContext context) {
    return StringUtil.isNotEmpty(newName);
  }
}
