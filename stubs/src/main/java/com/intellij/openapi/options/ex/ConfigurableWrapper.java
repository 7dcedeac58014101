// Stand-in for the host platform's ConfigurableWrapper: a settings page registered through the descriptor; cast finds the page of a class.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigurableWrapper {
  private ConfigurableWrapper() {
  }

  /** The page as the given class, or null when it is another page. */
  public static <T> @Nullable T cast(@NotNull Class<T> type, @Nullable Configurable configurable) {
    return type.isInstance(configurable) ? type.cast(configurable) : null;
  }
}
