/*
 * Enumerates the value types of an attribute's attributeType XML attribute.
 */
package com.jetbrains.cidr.coredata.model;

public enum CDAttributeType {
  Undefined,
  Integer16,
  Integer32,
  Integer64,
  Decimal,
  Double,
  Float,
  String,
  Boolean,
  Date,
  BinaryData,
  Transformable
}
