// Stand-in for the host platform's GotoFileCellRenderer: renders files in a chooser list by their names.
package com.intellij.ide.util.gotoByName;

import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public class GotoFileCellRenderer implements ListCellRenderer<Object> {
  private final DefaultListCellRenderer myDelegate = new DefaultListCellRenderer();
  private final int myMaxWidth;

  public GotoFileCellRenderer(int maxSize) {
    myMaxWidth = maxSize;
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    Object text = value instanceof PsiFileSystemItem item ? item.getName() : value;
    Component component = myDelegate.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    component.setMaximumSize(new java.awt.Dimension(myMaxWidth, component.getPreferredSize().height));
    return component;
  }

  /** Lets the list be searched by typing; the chooser here has no list to search. */
  public void installSpeedSearch(@NotNull IPopupChooserBuilder<?> builder) {
  }
}
