// Stand-in for the host platform's PsiTreeChangeListener: notified of syntax tree changes.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/**
 * Every method here defaults to doing nothing, while the platform's listener methods are abstract.
 */
public interface PsiTreeChangeListener extends java.util.EventListener {
  default void childAdded(@NotNull PsiTreeChangeEvent event) {
  }

  default void childRemoved(@NotNull PsiTreeChangeEvent event) {
  }

  default void childReplaced(@NotNull PsiTreeChangeEvent event) {
  }

  default void childrenChanged(@NotNull PsiTreeChangeEvent event) {
  }

  default void childMoved(@NotNull PsiTreeChangeEvent event) {
  }

  default void propertyChanged(@NotNull PsiTreeChangeEvent event) {
  }
}
