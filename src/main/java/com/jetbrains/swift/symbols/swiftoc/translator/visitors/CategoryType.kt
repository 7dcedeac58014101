/*
 * Enumerates three Objective-C container kinds: extension, category and class.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

internal enum class CategoryType {
  OBJC_EXTENSION, OBJC_CATEGORY, OBJC_CLASS
}
