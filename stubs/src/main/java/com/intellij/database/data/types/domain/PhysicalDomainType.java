// Stand-in for the host database tool's PhysicalDomainType: how a domain's values are stored.
package com.intellij.database.data.types.domain;

public enum PhysicalDomainType {
  TIME, TIMESTAMP, UNKNOWN
}
