// Stand-in for the host platform's Balloon: a popup hint bubble; there is no screen here, so showing it puts nothing up.
package com.intellij.openapi.ui.popup;

public interface Balloon extends com.intellij.openapi.Disposable {
  enum Position { below, above, atLeft, atRight }

  default void show(@org.jetbrains.annotations.NotNull com.intellij.util.ui.PositionTracker<Balloon> tracker, @org.jetbrains.annotations.NotNull Position preferredPosition) {
  }

  default void hide() {
  }

  @Override
  default void dispose() {
    hide();
  }

  default void showInCenterOf(@org.jetbrains.annotations.NotNull javax.swing.JComponent component) {
  }

  /** Shows the balloon at the point; there is no screen here, so it puts nothing up. */
  default void show(@org.jetbrains.annotations.NotNull com.intellij.ui.awt.RelativePoint target, @org.jetbrains.annotations.NotNull Position preferredPosition) {
  }
}
