/*
 * Enumerates the values of a relationship's deletionRule attribute.
 */
package com.jetbrains.cidr.coredata.model;

public enum CDDeletionRule {
  NoAction,
  Nullify,
  Cascade,
  Deny
}
