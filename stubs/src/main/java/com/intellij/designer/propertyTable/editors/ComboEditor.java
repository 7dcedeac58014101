// Stand-in for the host platform's UI designer ComboEditor: edits a property value with a combo box.
package com.intellij.designer.propertyTable.editors;

import com.intellij.designer.propertyTable.PropertyEditor;
import com.intellij.openapi.ui.ComboBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/**
 * Each action event of the combo commits the value through the listener from createComboListeners,
 * which the constructor installs; a null listener leaves the combo unwired.
 */
public abstract class ComboEditor extends PropertyEditor {
  @SuppressWarnings("rawtypes")
  protected final ComboBox myCombo = new ComboBox();

  protected ComboEditor() {
    installListeners(myCombo, createComboListeners());
  }

  /** The listener that reacts on a chosen item. */
  protected ComboEditorListener createComboListeners() {
    return new ComboEditorListener(this);
  }

  private static void installListeners(@NotNull ComboBox<?> combo, @Nullable ComboEditorListener listener) {
    if (listener != null) combo.addActionListener(e -> listener.onValueChosen());
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myCombo;
  }

  public static class ComboEditorListener {
    private final ComboEditor myEditor;

    public ComboEditorListener(@NotNull ComboEditor editor) {
      myEditor = editor;
    }

    protected void onValueChosen() {
      myEditor.fireValueCommitted(false, true);
    }
  }
}
