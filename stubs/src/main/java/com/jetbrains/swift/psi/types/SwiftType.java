// Stand-in for the Swift language engine's SwiftType: a Swift type, by its spelling.
package com.jetbrains.swift.psi.types;

import org.jetbrains.annotations.NotNull;

public interface SwiftType {
  SwiftType UNKNOWN = () -> "<unknown>";
  SwiftTupleType VOID = new SwiftTupleType() {
    @Override
    public java.util.List<? extends Item> getItems() {
      return java.util.List.of();
    }

    @Override
    public @NotNull String getCanonicalText() {
      return "Swift.Void";
    }
  };

  /** The type as Swift code writes it. */
  @NotNull String getCanonicalText();

  /** The type as shown to the user. */
  default @NotNull String getPresentableText() {
    return getCanonicalText();
  }

  /** The type as a named type; null for other types. */
  default @org.jetbrains.annotations.Nullable SwiftClassType asSwiftClassType() {
    return this instanceof SwiftClassType ? (SwiftClassType)this : null;
  }

  /** The type with type aliases resolved; the stand-in keeps no aliases. */
  default @NotNull SwiftType resolveType() {
    return this;
  }
}
