/*
 * Maps an entity element. Its representedClassName is resolved to an Objective-C class symbol, and
 * its attribute, relationship and fetchedProperty children are registered at runtime as repeatable
 * collections.
 */
package com.jetbrains.cidr.coredata.model.dom;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.XmlName;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;
import com.jetbrains.cidr.coredata.model.resolve.CDClassResolver;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;

public abstract class CDEntity extends CDNamedElement {
  @Attribute("representedClassName")
  @Convert(CDClassResolver.class)
  public abstract GenericAttributeValue<OCClassSymbol> getOCClass();

  @Override
  public void registerExtensions(DomExtensionsRegistrar registrar) {
    // Superclass registrations are kept before the three child collections are added;
    // CDModelExtender calls this for each entity element.
    super.registerExtensions(registrar);
    registrar.registerCollectionChildrenExtension(new XmlName("attribute"), CDAttribute.class);
    registrar.registerCollectionChildrenExtension(new XmlName("relationship"), CDRelationship.class);
    registrar.registerCollectionChildrenExtension(new XmlName("fetchedProperty"), CDFetchedProperty.class);
  }
}
