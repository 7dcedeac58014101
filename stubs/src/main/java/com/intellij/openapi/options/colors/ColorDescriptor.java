// Stand-in for the host platform's ColorDescriptor: a plain colour setting of a colour page.
package com.intellij.openapi.options.colors;

public final class ColorDescriptor {
  public static final ColorDescriptor[] EMPTY_ARRAY = new ColorDescriptor[0];
}
