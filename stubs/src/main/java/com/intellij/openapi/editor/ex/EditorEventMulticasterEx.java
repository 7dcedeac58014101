// Stand-in for the host platform's EditorEventMulticasterEx: the event multicaster that also passes on editor focus changes.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorEventMulticasterEx extends EditorEventMulticaster {
  private final List<FocusChangeListener> myFocusListeners = new CopyOnWriteArrayList<>();

  public void addFocusChangeListener(@NotNull FocusChangeListener listener, @NotNull Disposable parentDisposable) {
    myFocusListeners.add(listener);
    Disposer.register(parentDisposable, () -> myFocusListeners.remove(listener));
  }

  /** Tells the listeners that the editor gained the focus. */
  public void focusGained(@NotNull Editor editor) {
    for (FocusChangeListener listener : myFocusListeners) listener.focusGained(editor);
  }
}
