// Stand-in for the host platform's DomExtender: adds dynamic children to DOM elements of one type.
package com.intellij.util.xml.reflect;

import com.intellij.util.xml.DomElement;
import org.jetbrains.annotations.NotNull;

public abstract class DomExtender<T extends DomElement> {
  public abstract void registerExtensions(@NotNull T element, @NotNull DomExtensionsRegistrar registrar);
}
