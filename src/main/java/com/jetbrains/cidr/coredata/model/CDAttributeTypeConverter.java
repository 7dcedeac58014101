/*
 * Declares the Converter<CDAttributeType> that CDAttribute.getType names in @Convert, so the DOM
 * layer routes the text of the attributeType attribute through fromString and toString here.
 */
package com.jetbrains.cidr.coredata.model;

import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class CDAttributeTypeConverter extends Converter<CDAttributeType> {

  @Override
  public CDAttributeType fromString(@Nullable @NonNls String s, ConvertContext context) {
    return null;
  }

  @Override
  public String toString(@Nullable CDAttributeType cdAttributeType, ConvertContext context) {
    return null;
  }
}
