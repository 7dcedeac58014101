/*
 * Shared by attributes, relationships and fetched properties to expose the optional XML attribute
 * through CDBooleanConverter.
 */
package com.jetbrains.cidr.coredata.model;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;

public interface CDOptionalElement {
  @Convert(CDBooleanConverter.class)
  @Attribute("optional")
  GenericAttributeValue<Boolean> getOptional();
}
