package com.jetbrains.cidr.lang;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

/**
 * Language helpers shared by the light (clangd-backed) language support.
 */
public final class OCLanguageUtilsBase {
  private OCLanguageUtilsBase() {
  }

  /**
   * The language the light file type and parser work in: the C-family language.
   */
  public static @NotNull Language getLightLanguage() {
    return OCLanguage.getInstance();
  }
}
