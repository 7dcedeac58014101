// Stand-in for the host platform's XMLLanguage: the XML language and the base of its dialects.
package com.intellij.lang.xml;

import com.intellij.lang.Language;

import org.jetbrains.annotations.NotNull;

public class XMLLanguage extends Language {
  public static final XMLLanguage INSTANCE = new XMLLanguage();

  private XMLLanguage() {
    super("XML");
  }

  protected XMLLanguage(@NotNull Language baseLanguage, @NotNull String id) {
    super(baseLanguage, id);
  }
}
