// Stand-in for the host platform's ImportHandler: imports a colour scheme from another application's format.
package com.intellij.application.options.colors;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public interface ImportHandler {
  @NotNull String getTitle();

  void performImport(@NotNull Component parent, @Nullable Consumer<? super EditorColorsScheme> consumer);
}
