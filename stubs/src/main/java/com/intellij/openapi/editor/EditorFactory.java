// Stand-in for the host platform's EditorFactory: the open editors (none are opened here).
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();

  public static @NotNull EditorFactory getInstance() {
    return INSTANCE;
  }

  public Editor @NotNull [] getAllEditors() {
    return new Editor[0];
  }
}
