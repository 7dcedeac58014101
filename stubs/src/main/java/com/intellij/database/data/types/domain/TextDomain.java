// Stand-in for the host database tool's TextDomain: a character type up to a length.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import org.jetbrains.annotations.NotNull;

public class TextDomain extends SimpleDomain {
  /**
   * The lengths and length flag are dropped; the host's TextDomain keeps them.
   */
  public TextDomain(@NotNull String name, @NotNull ConversionPoint point, @SuppressWarnings("unused") long maxLength,
                    @SuppressWarnings("unused") long defaultLength, @SuppressWarnings("unused") boolean lengthAllowed, @NotNull OperationSupport support) {
    super(name, point, PhysicalDomainType.UNKNOWN, support);
  }

  public TextDomain(@NotNull String name, @NotNull ConversionPoint point, long maxLength, @NotNull OperationSupport support) {
    this(name, point, maxLength, -1L, false, support);
  }
}
