/*
 * Maps an attribute child of an entity, exposing its name, its value type and its default value
 * text.
 */
package com.jetbrains.cidr.coredata.model.dom;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.cidr.coredata.model.CDAttributeType;
import com.jetbrains.cidr.coredata.model.CDAttributeTypeConverter;
import com.jetbrains.cidr.coredata.model.CDOptionalElement;
import com.jetbrains.cidr.coredata.model.resolve.CDPropertyResolver;

public abstract class CDAttribute extends CDNamedElement implements CDOptionalElement {
  /**
   * Overrides the inherited name getter to attach CDPropertyResolver, so the name goes through
   * that resolver instead of being read as plain text.
   */
  @Override
  @Attribute("name")
  @Convert(CDPropertyResolver.class)
  public abstract GenericAttributeValue<String> getName();

  @Attribute("attributeType")
  @Convert(CDAttributeTypeConverter.class)
  public abstract GenericAttributeValue<CDAttributeType> getType();

  /**
   * The default value is kept as raw text, with no converter attached.
   */
  @Attribute("defaultValueString")
  public abstract GenericAttributeValue<String> getDefaultValueString();
}
