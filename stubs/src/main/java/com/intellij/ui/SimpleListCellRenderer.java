// Stand-in for the host platform's SimpleListCellRenderer: shows a list item as the text a function gives.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;
import java.util.function.Function;

public abstract class SimpleListCellRenderer<T> extends DefaultListCellRenderer {
  public static <T> @NotNull SimpleListCellRenderer<T> create(@NotNull String nullValue, @NotNull Function<? super T, String> getter) {
    return new SimpleListCellRenderer<>() {
      @Override
      public @NotNull String textOf(T value) {
        return value == null ? nullValue : getter.apply(value);
      }
    };
  }

  public abstract @NotNull String textOf(T value);

  @Override
  @SuppressWarnings("unchecked")
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    return super.getListCellRendererComponent(list, textOf((T)value), index, isSelected, cellHasFocus);
  }
}
