// Stand-in for the host platform's IntegerField: a text field holding a whole number within bounds.
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;
import org.jetbrains.annotations.Nullable;

public class IntegerField extends JBTextField {
  private final String myValueName;
  private final int myMinValue;
  private final int myMaxValue;
  private int myDefaultValue;

  public IntegerField(@Nullable String valueName, int minValue, int maxValue) {
    myValueName = valueName;
    myMinValue = minValue;
    myMaxValue = maxValue;
  }

  /** The number typed, or the default value when the text is no number within the bounds. */
  public int getValue() {
    try {
      int value = Integer.parseInt(getText().trim());
      return value >= myMinValue && value <= myMaxValue ? value : myDefaultValue;
    }
    catch (NumberFormatException e) {
      return myDefaultValue;
    }
  }

  public void setValue(int value) {
    setText(String.valueOf(value));
  }

  public int getDefaultValue() {
    return myDefaultValue;
  }

  public void setDefaultValue(int defaultValue) {
    myDefaultValue = defaultValue;
  }
}
