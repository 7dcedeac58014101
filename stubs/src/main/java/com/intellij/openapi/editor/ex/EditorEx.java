// Stand-in for the host platform's EditorEx: an editor with its Swing components.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface EditorEx extends Editor {
  @NotNull JComponent getContentComponent();

  @Override
  @NotNull DocumentEx getDocument();

  /** The editor's highlighters; none unless an editor keeps some. */
  default @NotNull MarkupModelEx getMarkupModel() {
    return () -> getDocument();
  }

  default void setEmbeddedIntoDialogWrapper(boolean embedded) {
  }

  default void setHorizontalScrollbarVisible(boolean visible) {
  }

  default void setOneLineMode(boolean oneLineMode) {
  }

  /** The scroll pane around the editor's content; here a new one over the content component. */
  default @NotNull javax.swing.JScrollPane getScrollPane() {
    return new javax.swing.JScrollPane(getContentComponent());
  }

  /** The editor's highlighter; one that colours nothing unless the editor keeps another. */
  default @NotNull com.intellij.openapi.editor.highlighter.EditorHighlighter getHighlighter() {
    return new com.intellij.openapi.editor.highlighter.EditorHighlighter() {
    };
  }

  default void setHighlighter(@NotNull com.intellij.openapi.editor.highlighter.EditorHighlighter highlighter) {
  }

  default void setFile(@org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile file) {
  }

  default void setVerticalScrollbarVisible(boolean visible) {
  }
}
