// Stand-in for the host platform's TextComponentAccessor: reads and writes the text of a component.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Offers only the whole-text accessors for text fields and combo boxes, while the platform also
 * has others, such as one for a text field's selected text.
 */
public interface TextComponentAccessor<T extends JComponent> {
  TextComponentAccessor<JTextField> TEXT_FIELD_WHOLE_TEXT = new TextComponentAccessor<>() {
    @Override
    public @NotNull String getText(@NotNull JTextField component) {
      return component.getText();
    }

    @Override
    public void setText(@NotNull JTextField component, @NotNull String text) {
      component.setText(text);
    }
  };

  TextComponentAccessor<JComboBox<?>> STRING_COMBOBOX_WHOLE_TEXT = new TextComponentAccessor<>() {
    @Override
    public @NotNull String getText(@NotNull JComboBox<?> component) {
      Object item = component.getEditor() != null ? component.getEditor().getItem() : component.getSelectedItem();
      return item == null ? "" : item.toString();
    }

    @Override
    public void setText(@NotNull JComboBox<?> component, @NotNull String text) {
      if (component.getEditor() != null) component.getEditor().setItem(text);
    }
  };

  @NotNull String getText(@NotNull T component);

  void setText(@NotNull T component, @NotNull String text);
}
