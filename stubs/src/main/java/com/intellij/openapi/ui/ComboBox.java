// Stand-in for the host platform's ComboBox: a plain Swing combo box.
package com.intellij.openapi.ui;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() {
  }

  public ComboBox(ComboBoxModel<E> model) {
    super(model);
  }

  public ComboBox(E[] items) {
    super(new DefaultComboBoxModel<>(items));
  }

  public void setMinimumAndPreferredWidth(int width) {
    setMinimumSize(new java.awt.Dimension(width, getMinimumSize().height));
    setPreferredSize(new java.awt.Dimension(width, getPreferredSize().height));
  }

  private boolean mySwingPopup = true;

  public boolean isSwingPopup() {
    return mySwingPopup;
  }

  public void setSwingPopup(boolean swingPopup) {
    mySwingPopup = swingPopup;
  }

  /** The selected item. */
  @SuppressWarnings("unchecked")
  public E getItem() {
    return (E)getSelectedItem();
  }

  /** The popup list of the combo box, null when its look has none. */
  public @org.jetbrains.annotations.Nullable javax.swing.plaf.basic.ComboPopup getPopup() {
    Object child = getUI() == null ? null : getUI().getAccessibleChild(this, 0);
    return child instanceof javax.swing.plaf.basic.ComboPopup popup ? popup : null;
  }

  /** A combo box of that minimum width. */
  public ComboBox(int width) {
    setMinimumSize(new java.awt.Dimension(width, getMinimumSize().height));
  }
}
