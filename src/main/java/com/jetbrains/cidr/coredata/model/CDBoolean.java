/*
 * Enumerates YES and NO, the value type of CDBooleanConverter.
 */
package com.jetbrains.cidr.coredata.model;

public enum CDBoolean {
  YES,
  NO
}
