/*
 * Holds NSObject and NSObjectProtocol names, bare and ObjectiveC-qualified, as ignored inheritance
 * types.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import org.jetbrains.annotations.NonNls

@NonNls
val ignoredInheritanceTypes = setOf(
  "NSObject", "NSObjectProtocol",
  "ObjectiveC.NSObject", "ObjectiveC.NSObjectProtocol")
