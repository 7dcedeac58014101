// Stand-in for the Swift language engine's SwiftMemberSymbol: a declaration that can be a member of a type (method, property,
// initializer, enum case, nested type).
package com.jetbrains.swift.symbols;

import com.jetbrains.swift.psi.types.SwiftType;
import org.jetbrains.annotations.Nullable;

public interface SwiftMemberSymbol extends SwiftSymbol {
  /** The type that declares the member; null for a global one. */
  @Nullable SwiftTypeSymbol getContainingTypeSymbol();

  /** The type the declaration spells out (for a function, its function type). */
  @Nullable SwiftType getSwiftDeclaredType();

  /** Whether the member is called (a function, method, initializer or subscript). */
  boolean isCallable();

  /** The name Objective-C sees the member under; null when it is not exposed. */
  @Nullable String getObjcName();
}
