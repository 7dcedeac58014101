/*
 * Declares the Converter<CDDeletionRule> that both deletionRule getters of CDRelationship name in
 * @Convert, so the DOM layer routes that attribute's text through fromString and toString here.
 */
package com.jetbrains.cidr.coredata.model;

import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class CDDeletionRuleConverter extends Converter<CDDeletionRule> {
  @Nullable
  @Override
  public CDDeletionRule fromString(@Nullable @NonNls String s, ConvertContext context) {
    return null;
  }

  @Nullable
  @Override
  public String toString(@Nullable CDDeletionRule cdDeletionRule, ConvertContext context) {
    return null;
  }
}
