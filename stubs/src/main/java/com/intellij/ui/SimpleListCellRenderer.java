// Stand-in for the host platform's SimpleListCellRenderer: shows a list item as the text a function gives.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JList;
import java.awt.Component;
import java.util.function.Function;

public abstract class SimpleListCellRenderer<T> extends javax.swing.JLabel implements javax.swing.ListCellRenderer<T> {
  public static <T> @NotNull SimpleListCellRenderer<T> create(@NotNull String nullValue, @NotNull Function<? super T, String> getter) {
    return new SimpleListCellRenderer<>() {
      @Override
      public @NotNull String textOf(T value) {
        return value == null ? nullValue : getter.apply(value);
      }
    };
  }

  /** The text of an item; renderers that set up the label in {@link #customize} need not give one. */
  public @NotNull String textOf(T value) {
    return "";
  }

  /** Sets up this label for the item: by default its text is {@link #textOf}. */
  public void customize(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
    setText(textOf(value));
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
    customize(list, value, index, isSelected, cellHasFocus);
    return this;
  }

  /** Sets up the label of each item. */
  @FunctionalInterface
  public interface Customizer<T> {
    void customize(@NotNull com.intellij.ui.components.JBLabel label, T value, int index);
  }

  public static <T> @NotNull SimpleListCellRenderer<T> create(@NotNull Customizer<? super T> customizer) {
    return new SimpleListCellRenderer<>() {
      @Override
      public @NotNull String textOf(T value) {
        com.intellij.ui.components.JBLabel label = new com.intellij.ui.components.JBLabel();
        customizer.customize(label, value, -1);
        return label.getText() == null ? "" : label.getText();
      }

      @Override
      public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        com.intellij.ui.components.JBLabel label = new com.intellij.ui.components.JBLabel();
        customizer.customize(label, value, index);
        setText(label.getText());
        setIcon(label.getIcon());
        setFont(label.getFont());
        return this;
      }
    };
  }
}
