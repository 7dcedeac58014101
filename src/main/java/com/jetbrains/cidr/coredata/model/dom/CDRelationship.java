/*
 * Maps a relationship between entities: its name, count bounds, deletion rule, target entity and
 * inverse side. Entity names go through CDEntityResolver, the inverse name goes through
 * CDInversePropertyResolver, and the relationship's own name goes through CDPropertyResolver.
 */
package com.jetbrains.cidr.coredata.model.dom;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.cidr.coredata.model.CDBooleanConverter;
import com.jetbrains.cidr.coredata.model.CDDeletionRule;
import com.jetbrains.cidr.coredata.model.CDDeletionRuleConverter;
import com.jetbrains.cidr.coredata.model.CDOptionalElement;
import com.jetbrains.cidr.coredata.model.resolve.CDEntityResolver;
import com.jetbrains.cidr.coredata.model.resolve.CDInversePropertyResolver;
import com.jetbrains.cidr.coredata.model.resolve.CDPropertyResolver;

public abstract class CDRelationship extends CDNamedElement implements CDOptionalElement {
  @Override
  @Attribute("name")
  @Convert(CDPropertyResolver.class)
  public abstract GenericAttributeValue<String> getName();

  /**
   * Backed by the minCount attribute, which the DOM layer parses as an Integer.
   */
  @Attribute("minCount")
  public abstract GenericAttributeValue<Integer> getMinValue();

  /**
   * Backed by the maxCount attribute, which the DOM layer parses as an Integer.
   */
  @Attribute("maxCount")
  public abstract GenericAttributeValue<Integer> getMaxValue();

  @Attribute("deletionRule")
  @Convert(CDDeletionRuleConverter.class)
  public abstract GenericAttributeValue<CDDeletionRule> getDeletionRule();

  /**
   * Name of the entity the relationship points to, kept as a String and handled by
   * CDEntityResolver.
   */
  @Attribute("destinationEntity")
  @Convert(CDEntityResolver.class)
  public abstract GenericAttributeValue<String> getDestination();

  /**
   * Name of the matching relationship on the inverse entity, handled by CDInversePropertyResolver.
   */
  @Attribute("inverseName")
  @Convert(CDInversePropertyResolver.class)
  public abstract GenericAttributeValue<String> getReverse();

  @Attribute("inverseEntity")
  @Convert(CDEntityResolver.class)
  public abstract GenericAttributeValue<String> getInverseEntity();

  @Attribute("toMany")
  @Convert(CDBooleanConverter.class)
  public abstract GenericAttributeValue<Boolean> toMany();

  /**
   * Reads the same deletionRule attribute through the same converter as getDeletionRule, so both
   * getters yield the same value.
   */
  @Attribute("deletionRule")
  @Convert(CDDeletionRuleConverter.class)
  public abstract GenericAttributeValue<CDDeletionRule> deletionRule();
}
