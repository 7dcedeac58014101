// Stand-in for the host platform's RunManager: the run configurations of a project (here: its naming helpers).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunManager {
  private static final Pattern NUMBERED = Pattern.compile("(.*?)\\s*\\((\\d+)\\)");

  /** The name as it is when no existing name has it, else the name with the first free " (n)" from 1. */
  public static @NotNull String suggestUniqueName(@NotNull String str, @NotNull Collection<String> currentNames) {
    if (!currentNames.contains(str)) return str;
    String base = extractBaseName(str);
    for (int i = 1; ; i++) {
      String candidate = base + " (" + i + ")";
      if (!currentNames.contains(candidate)) return candidate;
    }
  }

  /** The name without a trailing " (n)". */
  public static @NotNull String extractBaseName(@NotNull String uniqueName) {
    Matcher matcher = NUMBERED.matcher(uniqueName);
    return matcher.matches() ? matcher.group(1) : uniqueName;
  }
}
