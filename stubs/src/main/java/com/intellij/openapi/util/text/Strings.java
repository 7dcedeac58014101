// Stand-in for the host platform's Strings (openapi.util.text): small string helpers.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class Strings {
  private Strings() {
  }

  /** The text with &, <, >, " and ' written as XML entities. */
  public static @NotNull String escapeXmlEntities(@NotNull String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
}
