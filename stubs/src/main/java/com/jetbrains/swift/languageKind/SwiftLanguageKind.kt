// Stand-in for the Swift language engine's SwiftLanguageKind: Swift as one language of the C family's workspace.
package com.jetbrains.swift.languageKind

import com.jetbrains.cidr.lang.OCLanguageKind

object SwiftLanguageKind : OCLanguageKind {
  override fun getDisplayName(): String = "Swift"

  override fun getDefaultSourceExtension(): String = "swift"

  override fun toString(): String = "Swift"
}
