// Stand-in for the host platform's CheckBox: a check box bound to a boolean field of an owner object, read at creation and written on each change.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JCheckBox;
import java.lang.reflect.Field;

public class CheckBox extends JCheckBox {
  public CheckBox(@NotNull String label, @NotNull Object owner, @NotNull String property) {
    super(label, getValue(owner, property));
    addItemListener(e -> setValue(owner, property, isSelected()));
  }

  private static boolean getValue(@NotNull Object owner, @NotNull String property) {
    try {
      Field field = owner.getClass().getField(property);
      return field.getBoolean(owner);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(property, e);
    }
  }

  private static void setValue(@NotNull Object owner, @NotNull String property, boolean value) {
    try {
      owner.getClass().getField(property).setBoolean(owner, value);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(property, e);
    }
  }
}
