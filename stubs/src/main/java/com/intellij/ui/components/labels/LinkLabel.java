// Stand-in for the host platform's LinkLabel: a label that calls its listener when clicked.
package com.intellij.ui.components.labels;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JLabel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class LinkLabel<T> extends JLabel {
  private @Nullable LinkListener<T> myListener;
  private @Nullable T myLinkData;

  public LinkLabel(@Nullable String text, @Nullable Icon icon) {
    this(text, icon, null, null);
  }

  public LinkLabel(@Nullable String text, @Nullable Icon icon, @Nullable LinkListener<T> listener) {
    this(text, icon, listener, null);
  }

  public LinkLabel(@Nullable String text, @Nullable Icon icon, @Nullable LinkListener<T> listener, @Nullable T linkData) {
    super(text, icon, LEADING);
    myListener = listener;
    myLinkData = linkData;
    // Only a mouse click runs the listener here; the platform's link also underlines on hover.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (isEnabled()) doClick();
      }
    });
  }

  public static @NotNull LinkLabel<?> create(@Nullable String text, @NotNull Runnable action) {
    return new LinkLabel<>(text, null, (source, data) -> action.run());
  }

  public void setListener(@Nullable LinkListener<T> listener, @Nullable T linkData) {
    myListener = listener;
    myLinkData = linkData;
  }

  public void doClick() {
    if (myListener != null) myListener.linkSelected(this, myLinkData);
  }
}
