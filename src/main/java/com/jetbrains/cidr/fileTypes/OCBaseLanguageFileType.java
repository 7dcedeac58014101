/*
 * Holds the name, description, default extension and icon that a subclass passes to the
 * constructor, and returns each unchanged from the matching getter. The language and the secondary
 * flag go straight to LanguageFileType. The values are fixed for the object's lifetime.
 */
package com.jetbrains.cidr.fileTypes;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCBaseLanguageFileType extends LanguageFileType {
  @NotNull
  @NlsSafe
  private final String myName;
  @NotNull
  private final @NlsContexts.Label String myDescription;
  @NotNull
  @NlsSafe
  private final String myDefaultExtension;
  /**
   * May be null; getIcon then returns null and callers must cope.
   */
  private final Icon myIcon;

  protected OCBaseLanguageFileType(@NotNull Language language,
                                   @NotNull @NonNls String name,
                                   @NotNull @NlsContexts.Label String description,
                                   @NotNull @NonNls String defaultExtension,
                                   @Nullable Icon icon,
                                   boolean secondary) {
    // The secondary flag marks this type as not being the primary file type for its language.
    super(language, secondary);
    // The non-null fields are assigned as given, with no checking here.
    myName = name;
    myDescription = description;
    myDefaultExtension = defaultExtension;
    myIcon = icon;
  }

  @Override
  @NotNull
  @NlsSafe
  public String getName() {
    return myName;
  }

  @NotNull
  @Override
  public String getDescription() {
    return myDescription;
  }

  @NotNull
  @Override
  @NlsSafe
  public String getDefaultExtension() {
    return myDefaultExtension;
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return myIcon;
  }
}
