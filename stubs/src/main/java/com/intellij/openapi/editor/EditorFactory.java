// Stand-in for the host platform's EditorFactory: the open editors (none are opened here).
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();

  public static @NotNull EditorFactory getInstance() {
    return INSTANCE;
  }

  public Editor @NotNull [] getAllEditors() {
    return new Editor[0];
  }

  private final com.intellij.openapi.editor.event.EditorEventMulticaster myEventMulticaster = new com.intellij.openapi.editor.event.EditorEventMulticaster();
  private final java.util.List<com.intellij.openapi.editor.event.EditorFactoryListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public @NotNull com.intellij.openapi.editor.event.EditorEventMulticaster getEventMulticaster() {
    return myEventMulticaster;
  }

  public void addEditorFactoryListener(@NotNull com.intellij.openapi.editor.event.EditorFactoryListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    myListeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  /** The editors showing the document; none are opened here. */
  public Editor @NotNull [] getEditors(@NotNull Document document) {
    return new Editor[0];
  }

  /** The open editors of the document. */
  public @NotNull java.util.List<Editor> editors(@NotNull Document document) {
    java.util.List<Editor> result = new java.util.ArrayList<>();
    for (Editor editor : getAllEditors()) if (editor.getDocument() == document) result.add(editor);
    return result;
  }
}
