package com.jetbrains.cidr.toolchains;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Settings a toolchain keeps for an outside integration (such as Docker): stored in the
 * toolchain's XML element, copied with the toolchain, and cleared when the toolchain is removed.
 */
public interface SettingsHandler {
  void save(@NotNull Element element);

  void load(@NotNull Element element);

  @NotNull SettingsHandler copy();

  /** Drops what the settings keep outside the toolchain's element (nothing, unless an integration stores more). */
  default void clear() {
  }
}
