// Stand-in for the host platform's EditorColorsListener: hears of changes of the global editor colour scheme.
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface EditorColorsListener {
  void globalSchemeChange(@Nullable EditorColorsScheme scheme);
}
