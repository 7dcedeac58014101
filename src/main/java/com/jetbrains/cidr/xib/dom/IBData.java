/*
 * Types every object and array child of a data element as IBRootSection, whose key then decides
 * how each of those sections types its own children.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;

public abstract class IBData extends IBObject {

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    super.registerExtensions(registrar);
    registrar.registerCollectionChildrenExtension(new XmlName("object"), IBRootSection.class);
    registrar.registerCollectionChildrenExtension(new XmlName("array"), IBRootSection.class);
  }

}
