// Stand-in for the host's rd LogTraceScenario: a named set of logger categories that are traced together.
package com.jetbrains.rd.platform.diagnostics;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.Set;

public class LogTraceScenario {
  private final Set<String> myCategories = new LinkedHashSet<>();

  public LogTraceScenario(String @NotNull ... categories) {
    for (String c : categories) myCategories.add(c);
  }

  public @NotNull Set<String> getCategories() {
    return myCategories;
  }

  public void extend(String @NotNull ... categories) {
    for (String c : categories) myCategories.add(c);
  }
}
