// Stand-in for the host ML completion plug-in's CatBoostJarCompletionModelProvider: a ranking model named by its resource directories.
package com.intellij.internal.ml.catboost;

import com.intellij.internal.ml.completion.DecoratingItemsPolicy;
import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

/**
 * Holds a display name, resource directory and model directory for a ranking model; subclasses
 * decide which languages it supports.
 */
public abstract class CatBoostJarCompletionModelProvider {
  private final String myDisplayName;
  private final String myResourceDirectory;
  private final String myModelDirectory;

  protected CatBoostJarCompletionModelProvider(@NotNull String displayName, @NotNull String resourceDirectory, @NotNull String modelDirectory) {
    myDisplayName = displayName;
    myResourceDirectory = resourceDirectory;
    myModelDirectory = modelDirectory;
  }

  public @NotNull String getDisplayNameInSettings() {
    return myDisplayName;
  }

  public @NotNull String getResourceDirectory() {
    return myResourceDirectory;
  }

  public @NotNull String getModelDirectory() {
    return myModelDirectory;
  }

  public abstract boolean isLanguageSupported(@NotNull Language language);

  public boolean isEnabledByDefault() {
    return false;
  }

  public @NotNull DecoratingItemsPolicy getDecoratingPolicy() {
    return new DecoratingItemsPolicy.Composite();
  }
}
