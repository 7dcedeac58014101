// Stand-in for the host platform's CustomShortcutSet: a set of keyboard shortcuts given by their key strokes.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

import javax.swing.KeyStroke;

public class CustomShortcutSet implements ShortcutSet {
  private final KeyStroke[] myKeyStrokes;

  public CustomShortcutSet(@NotNull KeyStroke @NotNull ... keyStrokes) {
    myKeyStrokes = keyStrokes.clone();
  }

  @Override
  public @NotNull KeyStroke @NotNull [] getKeyStrokes() {
    return myKeyStrokes.clone();
  }
}
