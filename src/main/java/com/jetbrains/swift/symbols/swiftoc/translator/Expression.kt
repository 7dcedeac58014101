package com.jetbrains.swift.symbols.swiftoc.translator

/**
 * Marker for nodes that can stand as an expression, so containers can find them with
 * firstChild(Expression::class).
 */
interface Expression : Node
