// Stand-in for the host database tool's DatabaseEditorCapabilities: what the object editor offers for a dialect.
package com.intellij.database.view.editors;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

public final class DatabaseEditorCapabilities {
  private DatabaseEditorCapabilities() {
  }

  /** The values of an option the editor offers. */
  public record ValuesCapability<T>(@NotNull Class<T> type, @NotNull Set<T> values) {
    public static @NotNull <T> ValuesCapability<T> unsupported(@NotNull Class<T> type) {
      return new ValuesCapability<>(type, Set.of());
    }
  }
}
