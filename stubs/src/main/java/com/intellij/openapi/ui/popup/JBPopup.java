// Stand-in for the host platform's JBPopup: a popup window; each way of showing it shows it at a point (a list popup's show lists its items).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;
import org.jetbrains.annotations.NotNull;

import java.awt.Component;

public interface JBPopup extends Disposable {
  default void show(@NotNull RelativePoint point) {
  }

  default void showUnderneathOf(@NotNull Component component) {
    show(new RelativePoint(component, new java.awt.Point(0, component.getHeight())));
  }

  @Override
  default void dispose() {
  }

  /** Shows the popup where the context (editor caret, focused component) suggests. */
  default void showInBestPositionFor(@NotNull com.intellij.openapi.actionSystem.DataContext dataContext) {
    show(JBPopupFactory.getInstance().guessBestPopupLocation(dataContext));
  }

  /** Closes the popup without a choice. */
  default void cancel() {
    dispose();
  }
  default boolean isVisible() {
    return false;
  }

  /** Closes the popup as confirmed (its OK handler runs). */
  default void closeOk(@org.jetbrains.annotations.Nullable java.awt.event.InputEvent e) {
    dispose();
  }

  /** Shows the popup at the point of the screen, over the owner. */
  default void showInScreenCoordinates(@NotNull Component owner, @NotNull java.awt.Point point) {
    show(new RelativePoint(owner, point));
  }

  /** Shows the popup in the middle of the project's window. */
  default void showCenteredInCurrentWindow(@NotNull com.intellij.openapi.project.Project project) {
    show(new RelativePoint(null, new java.awt.Point(0, 0)));
  }

  /** Shows the popup at the editor's caret. */
  default void showInBestPositionFor(@NotNull com.intellij.openapi.editor.Editor editor) {
    show(new RelativePoint(editor.getContentComponent(), new java.awt.Point(0, 0)));
  }

  /** Shows the popup in the middle of the focused window. */
  default void showInFocusCenter() {
    show(new RelativePoint(null, new java.awt.Point(0, 0)));
  }

  /** Resizes the popup to its content. */
  default void pack(boolean width, boolean height) {
  }

  /** The component the popup shows; an empty panel here, where nothing is laid out. */
  default @NotNull javax.swing.JComponent getContent() {
    return new javax.swing.JPanel();
  }
}
