// Stand-in for the host platform's Wrap: the wrapping setting of a formatting block.
package com.intellij.formatting;

public class Wrap {
  private final WrapType myType;

  public Wrap(WrapType type) {
    myType = type;
  }

  public WrapType getType() {
    return myType;
  }
}
