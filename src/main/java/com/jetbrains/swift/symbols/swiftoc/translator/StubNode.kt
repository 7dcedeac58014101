/*
 * Composite node that writes no code, whatever children it holds.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

class StubNode : CompositeNode() {
  override fun addCodeTo(builder: CodeBuilder) {
  }
}
