// Stand-in for the host platform's UI designer TextEditor: edits a property value in a text field.
package com.intellij.designer.propertyTable.editors;

import com.intellij.designer.model.PropertiesContainer;
import com.intellij.designer.model.PropertyContext;
import com.intellij.designer.propertyTable.InplaceContext;
import com.intellij.designer.propertyTable.PropertyEditor;
import com.intellij.ui.components.JBTextField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class TextEditor extends PropertyEditor {
  protected final JBTextField myTextField = new JBTextField();

  public TextEditor() {
    myTextField.addActionListener(e -> fireValueCommitted(false, true));
  }

  @Override
  public @NotNull JComponent getComponent(@Nullable PropertiesContainer container, @Nullable PropertyContext context, Object value,
                                          @Nullable InplaceContext inplaceContext) {
    setEditorValue(container, value);
    return myTextField;
  }

  protected void setEditorValue(@Nullable PropertiesContainer container, @Nullable Object value) {
    myTextField.setText(value == null ? "" : value.toString());
  }

  @Override
  public Object getValue() throws Exception {
    return myTextField.getText();
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myTextField;
  }
}
