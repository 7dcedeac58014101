// Stand-in for the host platform's DOM Converter: turns an XML attribute or tag text into a value and back.
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

public abstract class Converter<T> {
  public abstract @Nullable T fromString(@Nullable String s, ConvertContext context);

  public abstract @Nullable String toString(@Nullable T t, ConvertContext context);
}
