// Stand-in for the host database tool's IntegerDomain: a whole-number type between a least and a greatest value.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class IntegerDomain extends SimpleDomain {
  public IntegerDomain(@NotNull String name, @NotNull ConversionPoint point, @SuppressWarnings("unused") double min, @SuppressWarnings("unused") double max) {
    super(name, point, PhysicalDomainType.UNKNOWN);
  }
}
