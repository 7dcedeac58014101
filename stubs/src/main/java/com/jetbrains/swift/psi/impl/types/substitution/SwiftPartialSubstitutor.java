// Stand-in for the Swift language engine's SwiftPartialSubstitutor: generic parameters bound so far while a call is resolved.
package com.jetbrains.swift.psi.impl.types.substitution;

public interface SwiftPartialSubstitutor {
}
