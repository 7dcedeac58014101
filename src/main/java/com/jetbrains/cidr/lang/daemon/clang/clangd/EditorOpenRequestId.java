package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

/**
 * An open request held by an editor, for as long as the editor shows the document.
 */
public final class EditorOpenRequestId implements OpenRequestId {
  @NotNull private final Editor myEditor;

  public EditorOpenRequestId(@NotNull Editor editor) {
    myEditor = editor;
  }

  @NotNull
  @Override
  public String getId() {
    return "Editor@" + Integer.toHexString(System.identityHashCode(myEditor));
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof EditorOpenRequestId && myEditor == ((EditorOpenRequestId)o).myEditor;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(myEditor);
  }

  @Override
  public String toString() {
    return getId();
  }
}
