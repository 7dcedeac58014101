// Stand-in for the Swift language engine's SwiftClosureExpression: a closure, `{ ... }`, such as a trailing one.
package com.jetbrains.swift.psi;

public interface SwiftClosureExpression extends SwiftExpression {
}
