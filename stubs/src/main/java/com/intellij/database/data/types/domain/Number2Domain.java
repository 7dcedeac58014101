// Stand-in for the host database tool's Number2Domain: a decimal type with a precision and a scale.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class Number2Domain extends SimpleDomain {
  public Number2Domain(@NotNull String name, @NotNull ConversionPoint point, @SuppressWarnings("unused") int precision,
                       @SuppressWarnings("unused") int scale, @SuppressWarnings("unused") boolean signed, @NotNull OperationSupport support) {
    super(name, point, PhysicalDomainType.UNKNOWN, support);
  }
}
