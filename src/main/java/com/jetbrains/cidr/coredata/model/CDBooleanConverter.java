/*
 * Declares the Converter<CDBoolean> named in @Convert on the optional and toMany getters, so the
 * DOM layer routes the text of those attributes through fromString and toString here.
 */
package com.jetbrains.cidr.coredata.model;

import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class CDBooleanConverter extends Converter<CDBoolean> {
  @Override
  public CDBoolean fromString(@Nullable @NonNls String s, ConvertContext context) {
    return null;
  }

  @Override
  public String toString(@Nullable CDBoolean o, ConvertContext context) {
    return null;
  }
}
