/*
 * Base of all model DOM elements, giving access to the enclosing model and an empty extension hook
 * for subclasses.
 */
package com.jetbrains.cidr.coredata.model.dom;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.cidr.coredata.model.CDModel;

public abstract class CDDomElement implements DomElement {
  public CDModel getModel() {
    // The lookup is non-strict, so a CDModel returns itself.
    return getParentOfType(CDModel.class, false);
  }

  public void registerExtensions(DomExtensionsRegistrar registrar) {
  }
}
