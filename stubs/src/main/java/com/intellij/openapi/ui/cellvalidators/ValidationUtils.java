// Stand-in for the host platform's ValidationUtils: shows or hides an error mark inside a text field.
package com.intellij.openapi.ui.cellvalidators;

import com.intellij.icons.AllIcons;
import com.intellij.ui.components.fields.ExtendableTextComponent;
import com.intellij.ui.components.fields.ExtendableTextField;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public final class ValidationUtils {
  public static final ExtendableTextComponent.Extension ERROR_EXTENSION = ExtendableTextComponent.Extension.create(AllIcons.General.Error, null, null);

  private ValidationUtils() {
  }

  public static void setExtension(@NotNull JComponent component, @NotNull ExtendableTextComponent.Extension extension, boolean set) {
    if (component instanceof ExtendableTextField) {
      ExtendableTextField field = (ExtendableTextField)component;
      field.removeExtension(extension);
      if (set) field.addExtension(extension);
    }
  }
}
