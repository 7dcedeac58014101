// Stand-in for the host platform's GenericDomValue: a DOM element holding one converted value and its text.
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

public interface GenericDomValue<T> extends DomElement {
  @Nullable T getValue();

  @Nullable String getStringValue();
}
