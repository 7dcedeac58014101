// Stand-in for the host platform's GenericAttributeValue: the typed value of one XML attribute.
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

public interface GenericAttributeValue<T> extends DomElement {
  @Nullable T getValue();

  @Nullable String getStringValue();
}
