// Stand-in for the Swift language engine's SwiftOptionalType: `T?`.
package com.jetbrains.swift.psi.types;

public interface SwiftOptionalType extends SwiftType {
  SwiftType getComponent();
}
