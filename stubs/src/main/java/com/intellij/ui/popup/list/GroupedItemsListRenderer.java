// Stand-in for the host platform's GroupedItemsListRenderer: a list cell renderer with separators between groups of items.
package com.intellij.ui.popup.list;

import com.intellij.openapi.ui.popup.ListItemDescriptor;
import com.intellij.ui.GroupedElementsRenderer;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public class GroupedItemsListRenderer<E> extends GroupedElementsRenderer.List implements ListCellRenderer<E> {
  protected final ListItemDescriptor<E> myDescriptor;

  public GroupedItemsListRenderer(@NotNull ListItemDescriptor<E> descriptor) {
    myDescriptor = descriptor;
  }

  /**
   * This stub makes the item a bare label, while the host platform's renderer wraps the text label
   * in a panel with further parts.
   */
  @Override
  protected JComponent createItemComponent() {
    myTextLabel = new JLabel();
    return myTextLabel;
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends E> list, E value, int index, boolean isSelected, boolean cellHasFocus) {
    JComponent result = configureComponent(myDescriptor.getTextFor(value), myDescriptor.getTooltipFor(value), myDescriptor.getIconFor(value),
                                           myDescriptor.getIconFor(value), isSelected, myDescriptor.hasSeparatorAboveOf(value),
                                           myDescriptor.getCaptionAboveOf(value), -1);
    customizeComponent(list, value, isSelected);
    return result;
  }

  protected void customizeComponent(JList<? extends E> list, E value, boolean isSelected) {
  }
}
