/*
 * Hooks every CDDomElement into DOM extension registration by delegating to the element's own
 * registerExtensions, so each subclass declares its runtime children by overriding that method.
 */
package com.jetbrains.cidr.coredata.model;

import com.intellij.util.xml.reflect.DomExtender;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.cidr.coredata.model.dom.CDDomElement;

import org.jetbrains.annotations.NotNull;

public class CDModelExtender extends DomExtender<CDDomElement> {
  @Override
  public void registerExtensions(@NotNull CDDomElement model, @NotNull DomExtensionsRegistrar registrar) {
    model.registerExtensions(registrar);
  }
}
