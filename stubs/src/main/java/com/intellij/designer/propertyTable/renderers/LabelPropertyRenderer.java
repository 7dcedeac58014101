// Stand-in for the host platform's UI designer LabelPropertyRenderer: shows a property value as a label.
package com.intellij.designer.propertyTable.renderers;

import com.intellij.designer.model.PropertiesContainer;
import com.intellij.designer.model.PropertyContext;
import com.intellij.designer.propertyTable.PropertyRenderer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class LabelPropertyRenderer extends JLabel implements PropertyRenderer {
  private final String myStaticText;

  public LabelPropertyRenderer(@Nullable String staticText) {
    myStaticText = staticText;
  }

  @Override
  public @NotNull JComponent getComponent(@Nullable PropertiesContainer container, @Nullable PropertyContext context, @Nullable Object value,
                                          boolean selected, boolean hasFocus) {
    // Ignores selected and hasFocus; the designer's own renderer also sets its colors for
    // selection.
    setText(myStaticText != null ? myStaticText : value == null ? "" : value.toString());
    return this;
  }
}
