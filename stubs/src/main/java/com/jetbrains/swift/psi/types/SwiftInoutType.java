// Stand-in for the Swift language engine's SwiftInoutType: `inout T`.
package com.jetbrains.swift.psi.types;

public interface SwiftInoutType extends SwiftType {
  SwiftType getComponent();
}
