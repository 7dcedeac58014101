// Stand-in for the host platform's PredefinedCodeStyle: a named code style of a language that sets code style options.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public abstract class PredefinedCodeStyle {
  private final String myName;
  private final Language myLanguage;

  public PredefinedCodeStyle(@NotNull String name, @NotNull Language language) {
    myName = name;
    myLanguage = language;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull Language getLanguage() {
    return myLanguage;
  }

  public abstract void apply(@NotNull CodeStyleSettings settings);
}
