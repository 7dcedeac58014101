// Stand-in for the host platform's ExtensionPointUtil: a disposable tied to an extension's lifetime; extensions are never unloaded here.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

public final class ExtensionPointUtil {
  private ExtensionPointUtil() {
  }

  public static <T> @NotNull Disposable createExtensionDisposable(@NotNull T extension, @NotNull ExtensionPointName<?> extensionPoint) {
    return Disposer.newDisposable();
  }
}
