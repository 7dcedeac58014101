// Stand-in for the host platform's ExactFileNameMatcher: matches one file name exactly.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Matches only a name equal to the given one, ignoring letter case only when asked.
 */
public class ExactFileNameMatcher implements FileNameMatcher {
  private final String myFileName;
  private final boolean myIgnoreCase;

  public ExactFileNameMatcher(@NotNull String fileName) {
    this(fileName, false);
  }

  public ExactFileNameMatcher(@NotNull String fileName, boolean ignoreCase) {
    myFileName = fileName;
    myIgnoreCase = ignoreCase;
  }

  @Override
  public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
    return myIgnoreCase ? myFileName.equalsIgnoreCase(fileName.toString()) : myFileName.contentEquals(fileName);
  }

  @Override
  public @NotNull String getPresentableString() {
    return myFileName;
  }

  public @NotNull String getFileName() {
    return myFileName;
  }
}
