// Stand-in for the host platform's Language: a language known by its id.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;

public abstract class Language {
  private static final java.util.Map<String, Language> REGISTERED = new java.util.concurrent.ConcurrentHashMap<>();
  public static final Language ANY = new Language("") { };

  private final String myID;

  protected Language(@NotNull String id) {
    myID = id;
    REGISTERED.putIfAbsent(id, this);
  }

  public @NotNull String getID() {
    return myID;
  }

  public @NotNull String getDisplayName() {
    return myID;
  }

  @Override
  public String toString() {
    return "Language: " + myID;
  }

  public static @org.jetbrains.annotations.Nullable Language findLanguageByID(@org.jetbrains.annotations.Nullable String id) {
    return id == null ? null : REGISTERED.get(id);
  }

  private Language myBaseLanguage;

  /**
   * A dialect of the base language.
   */
  protected Language(@org.jetbrains.annotations.Nullable Language baseLanguage, @NotNull String id) {
    this(id);
    myBaseLanguage = baseLanguage;
  }

  public @org.jetbrains.annotations.Nullable Language getBaseLanguage() {
    return myBaseLanguage;
  }

  /** The file type of this language's files; null where none is registered. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.fileTypes.LanguageFileType getAssociatedFileType() {
    return null;
  }

  /** Whether this language is the other one or a dialect of it, through its base languages. */
  public boolean isKindOf(@org.jetbrains.annotations.Nullable Language another) {
    for (Language language = this; language != null; language = language.getBaseLanguage()) {
      if (language == another) return true;
    }
    return false;
  }
}
