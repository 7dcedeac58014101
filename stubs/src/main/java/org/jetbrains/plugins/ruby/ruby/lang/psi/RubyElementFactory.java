// Stand-in for the Ruby plugin's RubyElementFactory: builds Ruby PSI from text; the Ruby parser is not here.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;

public final class RubyElementFactory {
  private RubyElementFactory() {
  }

  public static @NotNull RSymbol createSymbol(@NotNull PsiElement context, @NotNull String name, @NotNull String quote, boolean forceQuote) {
    throw new IncorrectOperationException("No Ruby parser to create a symbol from text");
  }
}
