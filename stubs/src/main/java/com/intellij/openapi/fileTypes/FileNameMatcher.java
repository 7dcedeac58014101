// Stand-in for the host platform's FileNameMatcher: a rule that file names of a file type match.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileNameMatcher {
  boolean acceptsCharSequence(@NotNull CharSequence fileName);

  @NotNull String getPresentableString();
}
