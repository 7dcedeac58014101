// Stand-in for the host platform's NlsMessages: here only the English "a, b and c" list form.
package com.intellij.ide.nls;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class NlsMessages {
  private NlsMessages() {
  }

  public static @NotNull String formatAndList(@NotNull Collection<?> list) {
    List<String> items = new ArrayList<>();
    for (Object o : list) items.add(String.valueOf(o));
    if (items.size() <= 1) return String.join("", items);
    return String.join(", ", items.subList(0, items.size() - 1)) + " and " + items.get(items.size() - 1);
  }
}
