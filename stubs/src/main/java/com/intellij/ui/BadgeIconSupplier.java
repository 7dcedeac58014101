// Stand-in for the host platform's BadgeIconSupplier: an icon with badge variants; here every variant is the icon given.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class BadgeIconSupplier {
  private final Icon originalIcon;

  public BadgeIconSupplier(@NotNull Icon originalIcon) {
    this.originalIcon = originalIcon;
  }

  public @NotNull Icon getOriginalIcon() {
    return originalIcon;
  }

  public @NotNull Icon getLiveIndicatorIcon() {
    return originalIcon;
  }
}
