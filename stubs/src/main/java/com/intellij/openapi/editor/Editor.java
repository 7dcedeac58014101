// Stand-in for the host platform's Editor: a text editor showing one document.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Editor {
  /** What the editor is used for; an editor of a file unless told otherwise. */
  default @NotNull EditorKind getEditorKind() {
    return EditorKind.MAIN_EDITOR;
  }

  /** The Swing component that shows the editor. */
  default @NotNull javax.swing.JComponent getComponent() {
    return new com.intellij.openapi.editor.impl.EditorComponentImpl(this);
  }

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

  /** One caret, at the start, unless an editor says otherwise. */
  default @NotNull CaretModel getCaretModel() {
    return new CaretModel();
  }

  /** No folds unless an editor keeps its own. */
  default @NotNull FoldingModel getFoldingModel() {
    return new FoldingModel();
  }

  /** Scrolling does nothing unless an editor says otherwise. */
  default @NotNull ScrollingModel getScrollingModel() {
    return (x, y) -> { };
  }

  /** The position of an offset, counted by the document's lines. */
  default @NotNull LogicalPosition offsetToLogicalPosition(int offset) {
    CharSequence text = getDocument().getText();
    int line = 0;
    int lineStart = 0;
    for (int i = 0; i < Math.min(offset, text.length()); i++) {
      if (text.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    return new LogicalPosition(line, offset - lineStart);
  }

  /** Where an offset is drawn; without a view, the origin. */
  default @NotNull java.awt.Point offsetToXY(int offset) {
    return new java.awt.Point();
  }

  /** The height of a line; without a view, 0. */
  default int getLineHeight() {
    return 0;
  }

  default @org.jetbrains.annotations.NotNull EditorSettings getSettings() {
    return new EditorSettings();
  }

  /** The highlighters painted over the document; each is kept by its caller. */
  default @NotNull com.intellij.openapi.editor.markup.MarkupModel getMarkupModel() {
    Document document = getDocument();
    return () -> document;
  }

  /** The component that paints the text and takes the focus; a plain panel unless an editor says otherwise. */
  default @NotNull javax.swing.JComponent getContentComponent() {
    return new javax.swing.JPanel();
  }

  /** Whether the editor is closed; a stand-in editor stays open. */
  default boolean isDisposed() {
    return false;
  }

  /** The file of the editor's document. */
  default com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
    return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(getDocument());
  }

  /** No soft wraps unless an editor says otherwise. */
  default @NotNull SoftWrapModel getSoftWrapModel() {
    return new SoftWrapModel() {
    };
  }

  /** The values kept on the editor under keys. */
  java.util.Map<Editor, com.intellij.openapi.util.UserDataHolderBase> USER_DATA = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  default <T> @Nullable T getUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
    com.intellij.openapi.util.UserDataHolderBase data = USER_DATA.get(this);
    return data != null ? data.getUserData(key) : null;
  }

  default <T> void putUserData(@NotNull com.intellij.openapi.util.Key<T> key, @Nullable T value) {
    USER_DATA.computeIfAbsent(this, editor -> new com.intellij.openapi.util.UserDataHolderBase()).putUserData(key, value);
  }
}
