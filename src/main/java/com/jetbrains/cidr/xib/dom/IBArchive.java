/*
 * Top of the DOM tree: exposes the archive's version and type attributes and makes each data child
 * an IBData, from which the section, record and object models are registered.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;

public abstract class IBArchive extends IBDomElement {

  public abstract GenericAttributeValue<String> getVersion();

  public abstract GenericAttributeValue<String> getType();

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    super.registerExtensions(registrar);

    getChildDescription();
    registrar.registerCollectionChildrenExtension(new XmlName("data"), IBData.class);
  }

}
