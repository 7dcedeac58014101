// Stand-in for the Ruby plugin's GemUiUtil: the text of gem installation errors.
package org.jetbrains.plugins.ruby.gem.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemDependency;

import java.util.Map;

public final class GemUiUtil {
  private GemUiUtil() {
  }

  /** One line per failed gem, or null when none failed. */
  public static @Nullable String buildInstallErrorsText(@NotNull Map<GemDependency, String> errors) {
    if (errors.isEmpty()) return null;
    StringBuilder result = new StringBuilder();
    for (Map.Entry<GemDependency, String> entry : errors.entrySet()) {
      if (result.length() > 0) result.append('\n');
      result.append(entry.getKey().getName()).append(": ").append(entry.getValue());
    }
    return result.toString();
  }
}
