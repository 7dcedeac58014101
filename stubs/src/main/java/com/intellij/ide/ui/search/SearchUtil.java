// Stand-in for the host platform's SearchUtil: appends a text to a cell, with the parts matching a filter in bold.
package com.intellij.ide.ui.search;

import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;

public final class SearchUtil {
  private SearchUtil() {
  }

  public static void appendFragments(@Nullable String toHighlight, @NotNull String text, int style,
                                     Color foreground, Color background, @NotNull SimpleColoredComponent textRenderer) {
    SimpleTextAttributes plain = new SimpleTextAttributes(background, foreground, null, style);
    // Matches are drawn bold here, while the platform marks them with its search-match highlight
    // and matches each word of the filter.
    SimpleTextAttributes bold = new SimpleTextAttributes(background, foreground, null, style | SimpleTextAttributes.STYLE_BOLD);
    if (toHighlight == null || toHighlight.isEmpty()) {
      textRenderer.append(text, plain);
      return;
    }
    String lower = text.toLowerCase();
    String filter = toHighlight.toLowerCase();
    int from = 0;
    int at;
    while ((at = lower.indexOf(filter, from)) >= 0) {
      if (at > from) textRenderer.append(text.substring(from, at), plain);
      textRenderer.append(text.substring(at, at + filter.length()), bold);
      from = at + filter.length();
    }
    if (from < text.length()) textRenderer.append(text.substring(from), plain);
  }
}
