// Stand-in for the C/C++ language engine's OCLanguage: the C-family language.
package com.jetbrains.cidr.lang;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public final class OCLanguage extends Language {
  private static final OCLanguage INSTANCE = new OCLanguage();

  private OCLanguage() {
    super("ObjectiveC");
  }

  public static @NotNull OCLanguage getInstance() {
    return INSTANCE;
  }
}
