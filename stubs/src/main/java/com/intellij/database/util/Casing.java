// Stand-in for the host database tool's Casing: the letter case of unquoted and of quoted identifiers.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;

public record Casing(@NotNull Case plain, @NotNull Case quoted) {
  public static @NotNull Casing create(@NotNull Case plain, @NotNull Case quoted) {
    return new Casing(plain, quoted);
  }
}
