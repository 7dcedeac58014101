// Stand-in for the Swift language engine's SwiftCanBeStatic: a member that can be declared static.
package com.jetbrains.swift.symbols;

public interface SwiftCanBeStatic {
  boolean isStatic();
}
