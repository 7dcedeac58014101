/*
 * Passes DOM extension registration to each IBDomElement, so that every element declares its own
 * extensions through the registrar.
 */
package com.jetbrains.cidr.xib;

import com.intellij.util.xml.reflect.DomExtender;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.cidr.xib.dom.IBDomElement;

import org.jetbrains.annotations.NotNull;

public class XIBArchiveDomExtender extends DomExtender<IBDomElement> {
  @Override
  public void registerExtensions(@NotNull IBDomElement domElement, @NotNull DomExtensionsRegistrar registrar) {
    domElement.registerExtensions(registrar);
  }
}
