// Stand-in for the host platform's EditorSettingsProvider: customizes the editor of an editor text field once it is created.
package com.intellij.ui;

import com.intellij.openapi.editor.ex.EditorEx;
import org.jetbrains.annotations.NotNull;

public interface EditorSettingsProvider {
  void customizeSettings(@NotNull EditorEx editor);
}
