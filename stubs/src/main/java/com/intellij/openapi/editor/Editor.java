// Stand-in for the host platform's Editor: a text editor showing one document.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Editor {
  @NotNull Document getDocument();

  @Nullable Project getProject();

  /** Nothing is selected unless an editor says otherwise. */
  default @NotNull SelectionModel getSelectionModel() {
    return new SelectionModel() {
      @Override
      public boolean hasSelection() {
        return false;
      }

      @Override
      public int getSelectionStart() {
        return 0;
      }

      @Override
      public int getSelectionEnd() {
        return 0;
      }
    };
  }

  /** The gutter; a plain one that lays itself out again when asked. */
  default @NotNull EditorGutter getGutter() {
    return new com.intellij.openapi.editor.ex.EditorGutterComponentEx() {
    };
  }
}
