// Stand-in for the host platform's LayoutStateDefaults: the initial layout of a session tab; kept as given.
package com.intellij.execution.ui.layout;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public class LayoutStateDefaults {
  private final Map<String, LayoutAttractionPolicy> myAttractions = new HashMap<>();

  /** Which content ({@code contentId}) draws attention, and how, when {@code condition} happens. */
  public @NotNull LayoutStateDefaults initContentAttraction(@NotNull String contentId, @NotNull String condition, @NotNull LayoutAttractionPolicy policy) {
    myAttractions.put(condition + ":" + contentId, policy);
    return this;
  }

  public LayoutAttractionPolicy getContentAttraction(@NotNull String contentId, @NotNull String condition) {
    return myAttractions.get(condition + ":" + contentId);
  }
}
