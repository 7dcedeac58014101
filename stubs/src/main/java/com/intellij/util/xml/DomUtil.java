// Stand-in for the host platform's DomUtil: helpers over DOM elements.
package com.intellij.util.xml;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class DomUtil {
  private DomUtil() {
  }

  public static <T> @NotNull List<T> getChildrenOfType(@NotNull DomElement parent, @NotNull Class<T> type) {
    List<T> result = new ArrayList<>();
    parent.acceptChildren(child -> {
      if (type.isInstance(child)) result.add(type.cast(child));
    });
    return result;
  }
}
