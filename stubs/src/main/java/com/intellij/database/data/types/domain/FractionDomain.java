// Stand-in for the host database tool's FractionDomain: a time type with fractional seconds up to a precision.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class FractionDomain extends SimpleDomain {
  public FractionDomain(@NotNull String name, @NotNull ConversionPoint point, @NotNull PhysicalDomainType physicalType,
                        @SuppressWarnings("unused") int defaultPrecision, @SuppressWarnings("unused") int maxPrecision,
                        @SuppressWarnings("unused") boolean precisionAllowed) {
    super(name, point, physicalType);
  }
}
