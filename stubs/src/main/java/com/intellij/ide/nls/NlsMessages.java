// Stand-in for the host platform's NlsMessages: lists of texts joined as a sentence would join them.
package com.intellij.ide.nls;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public final class NlsMessages {
  private NlsMessages() {
  }

  /** "a", "a and b", "a, b and c". */
  public static @NotNull String formatAndList(@NotNull Collection<?> items) {
    List<String> texts = items.stream().map(String::valueOf).toList();
    if (texts.size() <= 1) return String.join("", texts);
    return String.join(", ", texts.subList(0, texts.size() - 1)) + " and " + texts.get(texts.size() - 1);
  }
}
