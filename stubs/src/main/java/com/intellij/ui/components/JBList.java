// Stand-in for the host platform's JBList: a Swing list with a text shown while it is empty.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import org.jetbrains.annotations.NotNull;

import javax.swing.JList;
import javax.swing.ListModel;

public class JBList<E> extends JList<E> {
  private final StatusText myEmptyText = new StatusText();

  public JBList(@NotNull ListModel<E> model) {
    super(model);
  }

  public @NotNull StatusText getEmptyText() {
    return myEmptyText;
  }

  public void setEmptyText(@NotNull String text) {
    myEmptyText.setText(text);
  }
}
