package com.jetbrains.cidr.xib.dom;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;

public abstract class IBDomElement implements DomElement {
  /**
   * A no-op hook that subclasses extend after calling super first.
   */
  public void registerExtensions(DomExtensionsRegistrar registrar) {
  }
}
