// Stand-in for the host platform's Disposer: the tree of parent and child Disposables.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each disposable is disposed at most once, children before their parent and in reverse order of
 * registration. Debug names are ignored, unlike the platform, which uses them in the disposable's
 * text. Debug tracing is reported as always off.
 */
public final class Disposer {
  private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
  private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new IdentityHashMap<>());

  private Disposer() {
  }

  public static @NotNull Disposable newDisposable() {
    return new Disposable() {
      @Override
      public void dispose() {
      }
    };
  }

  public static @NotNull Disposable newDisposable(@NotNull String debugName) {
    return newDisposable();
  }

  public static @NotNull Disposable newDisposable(@NotNull Disposable parent) {
    Disposable child = newDisposable();
    register(parent, child);
    return child;
  }

  public static @NotNull Disposable newDisposable(@NotNull Disposable parent, @NotNull String debugName) {
    return newDisposable(parent);
  }

  public static synchronized void register(@NotNull Disposable parent, @NotNull Disposable child) {
    CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
  }

  public static synchronized boolean isDisposed(@NotNull Disposable disposable) {
    return DISPOSED.contains(disposable);
  }

  /** Disposes the children first, the last registered first, then the disposable itself. */
  public static void dispose(@NotNull Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      if (!DISPOSED.add(disposable)) return;
      children = CHILDREN.remove(disposable);
    }
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) {
        dispose(children.get(i));
      }
    }
    disposable.dispose();
  }

  /** Whether disposal is traced for debugging; never here. */
  public static boolean isDebugDisposerOn() {
    return false;
  }
}
