// Stand-in for the Ruby plugin's RCall: a method call such as `pod 'Name', '~> 1.0'`.
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

import java.util.List;

public interface RCall extends RPsiElement {
  /** The called method's name. */
  @NotNull String getCommand();

  /** The element holding the called method's name. */
  PsiElement getPsiCommand();

  @NotNull List<RPsiElement> getArguments();
}
