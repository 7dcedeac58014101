// Stand-in for the Swift language engine's SourceKitService: the requests sent to a loaded SourceKit.
package com.jetbrains.swift.sourcekitd

interface SourceKitService {
  /** The USRs of the symbol at the offset of the file's text, compiled with the arguments. */
  /** The Swift interface SourceKit generates for a C header, as the named module. */
  fun getHeaderText(headerPath: String, moduleName: String, arguments: List<String>): String?

  fun findUniversalSymbolResolution(path: String, text: String, offset: Int, arguments: List<String>): List<String>?
}
