// Stand-in for the Swift language engine's SwiftArrayDictionaryExpression: an array or dictionary literal, `[a, b]`.
package com.jetbrains.swift.psi;

public interface SwiftArrayDictionaryExpression extends SwiftExpression {
  java.util.List<SwiftExpression> getArrayItems();
}
