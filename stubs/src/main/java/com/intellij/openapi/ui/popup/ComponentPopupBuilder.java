// Stand-in for the host platform's ComponentPopupBuilder: builds a popup around a component; here the popup is never shown.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public class ComponentPopupBuilder {
  private final JComponent myContent;
  private boolean myFocusable;
  private boolean myRequestFocus;

  public ComponentPopupBuilder(@NotNull JComponent content) {
    myContent = content;
  }

  public @NotNull ComponentPopupBuilder setFocusable(boolean focusable) {
    myFocusable = focusable;
    return this;
  }

  public @NotNull ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
    myRequestFocus = requestFocus;
    return this;
  }

  private @org.jetbrains.annotations.Nullable String myTitle;
  private @org.jetbrains.annotations.Nullable Runnable myOkHandler;

  public @org.jetbrains.annotations.Nullable String getTitle() {
    return myTitle;
  }

  public @NotNull ComponentPopupBuilder setTitle(@org.jetbrains.annotations.Nullable String title) {
    myTitle = title;
    return this;
  }

  /** Runs when the popup is closed as confirmed. */
  public @NotNull ComponentPopupBuilder setOkHandler(@org.jetbrains.annotations.Nullable Runnable okHandler) {
    myOkHandler = okHandler;
    return this;
  }

  /**
   * This setter and the other setters with no field ignore their argument here, while in the
   * platform they change how the popup is sized, moved, bordered, focused or cancelled.
   */
  public @NotNull ComponentPopupBuilder setResizable(boolean resizable) {
    return this;
  }

  public @NotNull ComponentPopupBuilder setMovable(boolean movable) {
    return this;
  }

  public @NotNull ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) {
    return this;
  }

  public @NotNull ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) {
    return this;
  }

  public @NotNull ComponentPopupBuilder setCancelOnOtherWindowOpen(boolean cancel) {
    return this;
  }

  public @NotNull ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel) {
    return this;
  }

  public @NotNull ComponentPopupBuilder setShowBorder(boolean show) {
    return this;
  }

  public @NotNull ComponentPopupBuilder setProject(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
    return this;
  }

  public @NotNull ComponentPopupBuilder setFocusOwners(java.awt.Component @NotNull [] focusOwners) {
    return this;
  }

  /**
   * Only the OK handler and cancel callback reach the popup made here; its content, title and
   * focus settings go unused and its show puts nothing up, unlike the platform's popup.
   */
  public @NotNull JBPopup createPopup() {
    Runnable okHandler = myOkHandler;
    com.intellij.openapi.util.Computable<Boolean> cancelCallback = myCancelCallback;
    return new JBPopup() {
      @Override
      public void closeOk(@org.jetbrains.annotations.Nullable java.awt.event.InputEvent e) {
        if (okHandler != null) okHandler.run();
        dispose();
      }

      @Override
      public void cancel() {
        if (cancelCallback == null || cancelCallback.compute()) dispose();
      }
    };
  }

  private @org.jetbrains.annotations.Nullable com.intellij.openapi.util.Computable<Boolean> myCancelCallback;

  /** Asked when the popup is cancelled; the popup closes only if it answers true. */
  public @NotNull ComponentPopupBuilder setCancelCallback(@org.jetbrains.annotations.Nullable com.intellij.openapi.util.Computable<Boolean> callback) {
    myCancelCallback = callback;
    return this;
  }

  public @NotNull ComponentPopupBuilder setModalContext(boolean modal) {
    return this;
  }

  public @NotNull ComponentPopupBuilder setMayBeParent(boolean mayBeParent) {
    return this;
  }
}
