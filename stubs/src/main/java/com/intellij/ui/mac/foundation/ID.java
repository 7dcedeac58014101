// Stand-in for the host platform's Foundation ID: an Objective-C object pointer; only NIL here, there is no Objective-C runtime.
package com.intellij.ui.mac.foundation;

public class ID {
  public static final ID NIL = new ID(0);

  private final long myValue;

  public ID(long value) {
    myValue = value;
  }

  public long longValue() {
    return myValue;
  }

  public int intValue() {
    return (int)myValue;
  }

  public byte byteValue() {
    return (byte)myValue;
  }

  public boolean booleanValue() {
    return myValue != 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ID && ((ID)o).myValue == myValue;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(myValue);
  }

  public int toInt() {
    return (int)myValue;
  }

  public long toLong() {
    return longValue();
  }
}
