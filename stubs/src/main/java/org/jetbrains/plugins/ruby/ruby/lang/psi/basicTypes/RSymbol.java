// Stand-in for the Ruby plugin's RSymbol: a symbol literal such as :name or :'name'.
package org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes;

import com.intellij.psi.PsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RSymbol extends RPsiElement {
  /** The part after the colon. */
  PsiElement getContent();
}
