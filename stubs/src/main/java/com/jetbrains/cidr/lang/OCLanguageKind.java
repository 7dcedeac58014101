// Stand-in for the C-family language engine's OCLanguageKind: one language of the family.
package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;

public interface OCLanguageKind {
  @NotNull String getDisplayName();

  @NotNull String getDefaultSourceExtension();

  default @NotNull String getShortDisplayName() {
    return getDisplayName();
  }

  default boolean isCpp() {
    return false;
  }

  default boolean isCuda() {
    return false;
  }

  default boolean isObjC() {
    return false;
  }

  /** The stable identifier the language is stored under. */
  default @NotNull OCLanguageId getId() {
    return new OCLanguageId(toString());
  }
}
