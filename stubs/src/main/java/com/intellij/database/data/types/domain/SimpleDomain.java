// Stand-in for the host database tool's SimpleDomain: a domain with a name, a conversion point, a storage and the operations it supports.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class SimpleDomain implements Domain {
  private final String myName;
  private final ConversionPoint myPoint;
  private final PhysicalDomainType myPhysicalType;
  private final OperationSupport mySupport;

  public SimpleDomain(@NotNull String name, @NotNull ConversionPoint point, @NotNull PhysicalDomainType physicalType, @NotNull OperationSupport support) {
    myName = name;
    myPoint = point;
    myPhysicalType = physicalType;
    mySupport = support;
  }

  public SimpleDomain(@NotNull String name, @NotNull ConversionPoint point, @NotNull PhysicalDomainType physicalType) {
    this(name, point, physicalType, OperationSupport.SUPPORTS_ALL);
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }
}
