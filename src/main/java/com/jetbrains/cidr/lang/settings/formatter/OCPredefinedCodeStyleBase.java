package com.jetbrains.cidr.lang.settings.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;
import com.jetbrains.cidr.lang.OCLanguage;

import org.jetbrains.annotations.NotNull;

/**
 * A predefined C/C++/Objective-C code style (GNU, Google, LLVM...), offered under "Set from"; each
 * style sets its own options in apply.
 */
public abstract class OCPredefinedCodeStyleBase extends PredefinedCodeStyle {
  @NotNull private final String myId;

  protected OCPredefinedCodeStyleBase(@NotNull String name, @NotNull String id) {
    super(name, OCLanguage.getInstance());
    myId = id;
  }

  /** The style's id, as the settings store it. */
  @NotNull
  public String getId() {
    return myId;
  }

  @Override
  public void apply(@NotNull CodeStyleSettings settings) {
  }
}
