// Stand-in for the host platform's EditorFactory: the open editors (made for the files opened in the editor; nothing is shown).
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public class EditorFactory {
  private static final EditorFactory INSTANCE = new EditorFactory();

  public static @NotNull EditorFactory getInstance() {
    return INSTANCE;
  }

  private final java.util.List<Editor> myEditors = new java.util.concurrent.CopyOnWriteArrayList<>();

  public Editor @NotNull [] getAllEditors() {
    return myEditors.toArray(new Editor[0]);
  }

  /** An editor of the document, as opening a file in the editor makes one: the factory's listeners are told of it. */
  public @NotNull Editor createEditor(@NotNull Document document, @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    Editor editor = createViewer(document, project);
    for (com.intellij.openapi.editor.event.EditorFactoryListener listener : myListeners) {
      listener.editorCreated(new com.intellij.openapi.editor.event.EditorFactoryEvent(this, editor));
    }
    return editor;
  }

  private final com.intellij.openapi.editor.event.EditorEventMulticaster myEventMulticaster = new com.intellij.openapi.editor.ex.EditorEventMulticasterEx();
  private final java.util.List<com.intellij.openapi.editor.event.EditorFactoryListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public @NotNull com.intellij.openapi.editor.event.EditorEventMulticaster getEventMulticaster() {
    return myEventMulticaster;
  }

  public void addEditorFactoryListener(@NotNull com.intellij.openapi.editor.event.EditorFactoryListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
    myListeners.add(listener);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  /** The editors showing the document. */
  public Editor @NotNull [] getEditors(@NotNull Document document) {
    return editors(document).toArray(new Editor[0]);
  }

  /** The open editors of the document. */
  public @NotNull java.util.List<Editor> editors(@NotNull Document document) {
    java.util.List<Editor> result = new java.util.ArrayList<>();
    for (Editor editor : getAllEditors()) if (editor.getDocument() == document) result.add(editor);
    return result;
  }

  /** A read-only editor of the document, kept with the factory's editors: one caret kept where it is moved, the text in a plain text area. */
  public @NotNull Editor createViewer(@NotNull Document document, @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    CaretModel caretModel = new CaretModel();
    EditorGutter gutter = new com.intellij.openapi.editor.ex.EditorGutterComponentEx() {
    };
    javax.swing.JTextArea textArea = new javax.swing.JTextArea(document.getText());
    textArea.setEditable(false);
    Editor editor = new Editor() {
      @Override
      public @NotNull Document getDocument() {
        return document;
      }

      @Override
      public @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project getProject() {
        return project;
      }

      @Override
      public @NotNull CaretModel getCaretModel() {
        return caretModel;
      }

      @Override
      public @NotNull EditorGutter getGutter() {
        return gutter;
      }

      @Override
      public @NotNull javax.swing.JComponent getContentComponent() {
        return textArea;
      }
    };
    myEditors.add(editor);
    return editor;
  }

  /** Gives back an editor made by this factory. */
  public void releaseEditor(@NotNull Editor editor) {
    myEditors.remove(editor);
  }

  /** The open editors of the document that belong to the project. */
  public @NotNull java.util.stream.Stream<Editor> editors(@NotNull Document document, @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    return editors(document).stream().filter(editor -> project == null || editor.getProject() == project);
  }
}
