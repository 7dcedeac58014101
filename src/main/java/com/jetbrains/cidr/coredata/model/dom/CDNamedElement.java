/*
 * Adds the name attribute, read as plain text; CDAttribute and CDRelationship override it to add a
 * resolver.
 */
package com.jetbrains.cidr.coredata.model.dom;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.GenericAttributeValue;

public abstract class CDNamedElement extends CDDomElement {
  @Attribute("name")
  public abstract GenericAttributeValue<String> getName();
}
