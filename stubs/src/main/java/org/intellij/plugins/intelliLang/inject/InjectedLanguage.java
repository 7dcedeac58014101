// Stand-in for the IntelliLang plug-in's InjectedLanguage: a language, by its id, to inject into a place.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InjectedLanguage {
  private final String myId;

  private InjectedLanguage(@NotNull String id) {
    myId = id;
  }

  /** The registered language of the id; none when no such language is loaded. */
  public @Nullable Language getLanguage() {
    return Language.findLanguageByID(myId);
  }
}
