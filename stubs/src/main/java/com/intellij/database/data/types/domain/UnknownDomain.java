// Stand-in for the host database tool's UnknownDomain: a type the grid has no dedicated support for.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class UnknownDomain extends SimpleDomain {
  public UnknownDomain(@NotNull String name) {
    super(name, ConversionPoint.UNKNOWN, PhysicalDomainType.UNKNOWN, OperationSupport.SUPPORTS_NOTHING);
  }
}
