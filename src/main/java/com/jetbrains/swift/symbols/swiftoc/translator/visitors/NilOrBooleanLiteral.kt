/*
 * Common supertype implemented by both the nil and boolean literal enums.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

interface NilOrBooleanLiteral : SwiftLiteral
