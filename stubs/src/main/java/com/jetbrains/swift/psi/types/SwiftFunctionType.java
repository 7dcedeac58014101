// Stand-in for the Swift language engine's SwiftFunctionType: a function type, its parameters (domain) and result (image).
package com.jetbrains.swift.psi.types;

public interface SwiftFunctionType extends SwiftType {
  SwiftFunctionDomainType getDomain();

  SwiftType getImage();
}
