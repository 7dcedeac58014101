// Stand-in for the host platform's UriUtil: splits a URL into its scheme and the rest.
package com.intellij.util;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

public final class UriUtil {
  private UriUtil() {
  }

  /** The scheme (before "://") and the rest; an empty scheme when there is none. */
  public static @NotNull Pair<String, String> splitScheme(@NotNull String url) {
    int index = url.indexOf("://");
    return index < 0 ? Pair.create("", url) : Pair.create(url.substring(0, index), url.substring(index + 3));
  }
}
