// Stand-in for the host platform's EditorEventMulticaster: passes the changes of every document to its listeners.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorEventMulticaster {
  private final List<DocumentListener> myDocumentListeners = new CopyOnWriteArrayList<>();

  public void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable) {
    myDocumentListeners.add(listener);
    Disposer.register(parentDisposable, () -> myDocumentListeners.remove(listener));
  }

  /** Tells the listeners of a document change. */
  public void documentChanged(@NotNull DocumentEvent event) {
    // Listeners hear only events handed to this method, and beforeDocumentChange is never called.
    // The platform multicaster passes on every document's changes by itself.
    for (DocumentListener listener : myDocumentListeners) listener.documentChanged(event);
  }

  private final List<CaretListener> myCaretListeners = new CopyOnWriteArrayList<>();

  public void addCaretListener(@NotNull CaretListener listener, @NotNull Disposable parentDisposable) {
    myCaretListeners.add(listener);
    Disposer.register(parentDisposable, () -> myCaretListeners.remove(listener));
  }

  /** Tells the listeners of a caret move. */
  public void caretPositionChanged(@NotNull CaretEvent event) {
    for (CaretListener listener : myCaretListeners) listener.caretPositionChanged(event);
  }

  private final List<SelectionListener> mySelectionListeners = new CopyOnWriteArrayList<>();

  public void addSelectionListener(@NotNull SelectionListener listener, @NotNull Disposable parentDisposable) {
    mySelectionListeners.add(listener);
    Disposer.register(parentDisposable, () -> mySelectionListeners.remove(listener));
  }

  /** Tells the listeners of a selection change. */
  public void selectionChanged(@NotNull SelectionEvent event) {
    for (SelectionListener listener : mySelectionListeners) listener.selectionChanged(event);
  }
}
