// Stand-in for the host platform's DefaultKeymap: the application service naming the keymap used by default.
package com.intellij.openapi.keymap.impl;

import org.jetbrains.annotations.NotNull;

public class DefaultKeymap {
  public @NotNull String getDefaultKeymapName() {
    return "$default";
  }
}
