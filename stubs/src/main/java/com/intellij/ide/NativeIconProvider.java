// Stand-in for the host platform's NativeIconProvider: the system icon of a file (none here).
package com.intellij.ide;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.io.File;

public final class NativeIconProvider {
  private NativeIconProvider() {
  }

  public static @Nullable Icon getNativeIcon(@Nullable File file) {
    return null;
  }
}
