package com.jetbrains.cidr.ui;

import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A combo box item that wraps a value; items of one class with equal values are equal, so a
 * freshly made item selects the one already listed.
 */
public class BaseComboItem implements ComboItem {
  private final @Nullable Object myValue;

  public BaseComboItem(@Nullable Object value) {
    myValue = value;
  }

  @Override
  public @Nullable Object getValue() {
    return myValue;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && Objects.equals(((BaseComboItem)o).myValue, myValue);
  }

  @Override
  public int hashCode() {
    return getClass().hashCode() * 31 + Objects.hashCode(myValue);
  }

  @Override
  public String toString() {
    return String.valueOf(myValue);
  }
}
