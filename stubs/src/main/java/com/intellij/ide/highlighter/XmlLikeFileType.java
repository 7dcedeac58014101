// Stand-in for the host platform's XmlLikeFileType: the base of file types whose contents are XML.
package com.intellij.ide.highlighter;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

public abstract class XmlLikeFileType extends LanguageFileType {
  protected XmlLikeFileType(@NotNull Language language) {
    super(language);
  }
}
