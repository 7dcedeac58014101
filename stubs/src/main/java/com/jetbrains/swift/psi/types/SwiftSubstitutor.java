// Stand-in for the Swift language engine's SwiftSubstitutor: generic parameters bound to types; only the empty one is used.
package com.jetbrains.swift.psi.types;

public final class SwiftSubstitutor {
  public static final SwiftSubstitutor EMPTY = new SwiftSubstitutor();

  private SwiftSubstitutor() {
  }
}
