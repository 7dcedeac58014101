/*
 * Maps a fetch request with its name, the name of its target entity and its predicate text, all
 * read as plain strings with no resolver.
 */
package com.jetbrains.cidr.coredata.model.dom;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.GenericAttributeValue;

public abstract class CDFetchRequest extends CDNamedElement {
  @Attribute("entity")
  public abstract GenericAttributeValue<String> getEntity();

  @Attribute("predicateString")
  public abstract GenericAttributeValue<String> getPredicate();
}
