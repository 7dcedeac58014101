// Stand-in for the Swift language engine's Objective-C import: the Swift symbols Objective-C declarations are seen as.
package com.jetbrains.swift.symbols.swiftoc

import com.jetbrains.swift.psi.SwiftDeclarationKind
import com.jetbrains.swift.psi.types.SwiftType
import com.jetbrains.swift.symbols.SwiftFunctionSymbol
import com.jetbrains.swift.symbols.SwiftSymbol

interface SwiftObjcTypeSymbol : SwiftSymbol {
  /** The Objective-C type the Swift type is imported from. */
  val type: com.jetbrains.cidr.lang.types.OCType?
  val superTypes: List<SwiftType>
  val attributes: List<String>
}

interface SwiftObjcProtocolSymbol : SwiftObjcTypeSymbol

interface SwiftObjcCallableSymbol : SwiftFunctionSymbol {
  val containingTypeSymbol: SwiftObjcTypeSymbol?
  val attributes: List<String>
}
