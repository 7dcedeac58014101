// Stand-in for the host platform's BrowserUtil: opens a link in the desktop's browser where there is one.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

public final class BrowserUtil {
  private BrowserUtil() {
  }

  public static void browse(@NotNull String url) {
    open(url);
  }

  public static void open(@NotNull String url) {
    if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()) return;
    try {
      Desktop.getDesktop().browse(URI.create(url));
    }
    catch (Exception ignored) {
    }
  }
}
