// Stand-in for the host platform's UI designer PropertyRenderer: shows a property value in a table cell.
package com.intellij.designer.propertyTable;

import com.intellij.designer.model.PropertiesContainer;
import com.intellij.designer.model.PropertyContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface PropertyRenderer {
  @NotNull JComponent getComponent(@Nullable PropertiesContainer container, @Nullable PropertyContext context, @Nullable Object value,
                                   boolean selected, boolean hasFocus);

  void updateUI();
}
