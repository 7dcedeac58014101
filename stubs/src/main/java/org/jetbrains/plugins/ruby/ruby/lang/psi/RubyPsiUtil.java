// Stand-in for the Ruby plugin's RubyPsiUtil: helpers over Ruby PSI.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public final class RubyPsiUtil {
  private RubyPsiUtil() {
  }

  /** The value an element spells: a string's or symbol's text without colon and quotes, else the element's text. */
  public static @Nullable String getElementText(@Nullable PsiElement element) {
    if (element == null) return null;
    String text = element.getText();
    if (text == null) return null;
    if (element instanceof RSymbol && text.startsWith(":")) text = text.substring(1);
    return StringUtil.unquoteString(text);
  }

  /** The nearest call around the element. */
  public static @Nullable RCall getCoveringRCall(@Nullable PsiElement element) {
    return PsiTreeUtil.getParentOfType(element, RCall.class);
  }
}
