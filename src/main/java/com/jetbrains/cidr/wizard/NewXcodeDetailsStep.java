/*
 * Base for a wizard step that shows a template-specific details panel and turns its fields into a
 * value map. The panel is built lazily on the first getComponent call. Every call to getComponent
 * refreshes it for the current template. commit collects values from the panel, and dispose asks
 * the panel to save its values. getPreferredFocusedComponent, canFinish and commit all use
 * myComponent without a null check, so getComponent must run before them.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.PairFunction;
import com.jetbrains.cidr.xcode.templates.XcodeTemplate;

import java.awt.Component;
import java.awt.Container;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NewXcodeDetailsStep<T extends XcodeTemplate> extends NewXcodeStepAdapter {
  /**
   * Null until the first getComponent call, then reused for the life of the step.
   */
  protected DetailsComponent myComponent;

  public NewXcodeDetailsStep(@NotNull Disposable disposable) {
    super(disposable);
  }

  @Override
  public JComponent getComponent() {
    if (myComponent == null) {
      myComponent = createComponent();
    }
    // Runs on every call, not only on creation, so the panel can follow a template change between
    // visits.
    myComponent.updateStateIfNeeded(getTemplate());
    return myComponent;
  }

  @NotNull
  protected abstract DetailsComponent createComponent();

  @Nullable
  protected abstract T getTemplate();

  @Override
  public void dispose() {
    if (myComponent != null) {
      // Values are saved only when the panel was ever built.
      myComponent.saveValues();
    }
    super.dispose();
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myComponent.getPreferredFocusedComponent(true);
  }

  @Override
  public boolean canFinish() {
    // Finishing is allowed only when the panel finds no invalid field to send focus to.
    return !myComponent.requestFocusInInvalidField();
  }

  public Map<String, Object> commit() {
    return myComponent.gatherValues();
  }

  @Nullable
  protected static Object getValue(@Nullable JComponent c) {
    Object value = null;
    if (c instanceof JTextField) {
      value = ((JTextField)c).getText().trim();
    } else if (c instanceof JCheckBox) {
      value = ((JCheckBox)c).isSelected();
    } else if (c instanceof JComboBox) {
      final JComboBox comboBox = (JComboBox)c;
      value = comboBox.isEditable() ? comboBox.getEditor().getItem() : comboBox.getSelectedItem();
      if (value instanceof NewXcodeProjectDetailsStep.ComboBoxValue) {
        value = ((NewXcodeProjectDetailsStep.ComboBoxValue)value).getValue();
      }
    } else if (c instanceof TextFieldWithBrowseButton) {
      value = ((TextFieldWithBrowseButton)c).getText();
    } else if (c instanceof JLabel) {
      value = ((JLabel)c).getText();
    }
    return value;
  }

  protected abstract class DetailsComponent extends JPanel {
    /**
     * Client-property key that marks a child component as a named value field; its value is the
     * field's name.
     */
    @NonNls public static final String KEY = "TEMPLATE_KEY";

    public abstract JComponent getPreferredFocusedComponent(boolean reset);

    public abstract boolean requestFocusInInvalidField();

    public abstract void updateStateIfNeeded(@Nullable T template);

    public abstract Map<String, Object> gatherValues();

    public abstract void saveValues();

    protected void iterateComponents(PairFunction<JComponent, String, Boolean> fun) {
      // Only the layout with exactly one child container is walked, and only that container's
      // direct children. Deeper nesting is not searched.
      if (getComponentCount() == 1) {
        final Component panel = getComponent(0);
        if (panel instanceof Container) {
          for (Component c : ((Container)panel).getComponents()) {
            if (c instanceof JComponent && ((JComponent)c).getClientProperty(KEY) != null) {
              // fun receives each tagged component and its key; returning false stops the walk, so
              // later tagged fields are never visited.
              if (!fun.fun((JComponent)c, (String)((JComponent)c).getClientProperty(KEY))) break;
            }
          }
        }
      }
    }
  }
}
