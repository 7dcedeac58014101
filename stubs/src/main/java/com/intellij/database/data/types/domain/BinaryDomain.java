// Stand-in for the host database tool's BinaryDomain: a byte-string type up to a length.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class BinaryDomain extends SimpleDomain {
  public BinaryDomain(@NotNull String name, @NotNull ConversionPoint point, @SuppressWarnings("unused") long maxLength) {
    super(name, point, PhysicalDomainType.UNKNOWN);
  }
}
