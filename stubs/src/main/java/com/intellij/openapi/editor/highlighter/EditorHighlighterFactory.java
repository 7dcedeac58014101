// Stand-in for the host platform's EditorHighlighterFactory: creates the highlighter for a file type.
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditorHighlighterFactory {
  private static final EditorHighlighterFactory INSTANCE = new EditorHighlighterFactory();

  public static @NotNull EditorHighlighterFactory getInstance() {
    return INSTANCE;
  }

  /** A highlighter that colours nothing: a running IDE would lex the text by the file type. */
  public @NotNull EditorHighlighter createEditorHighlighter(@Nullable Project project, @NotNull FileType fileType) {
    return new EditorHighlighter() {
    };
  }
}
