// Stand-in for the Swift language engine's SwiftCallExpression: a call, `callee(arguments)`.
package com.jetbrains.swift.psi;

import org.jetbrains.annotations.Nullable;

public interface SwiftCallExpression extends SwiftExpression {
  /** The callee. */
  @Nullable SwiftExpression getExpression();
}
