// Stand-in for the Swift language engine's SwiftObjcTypeConverter: the Swift type an Objective-C type is imported as.
package com.jetbrains.swift.symbols.swiftoc

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.swift.psi.types.SwiftType

class SwiftObjcTypeConverter(private val file: VirtualFile?,
                             private val project: Project,
                             private val nameConverter: SwiftObjcNameConverter,
                             private val context: OCResolveContext) {
  /** The type under its C spelling; the importer's type mapping is not here. */
  fun convertType(type: OCType?): SwiftType {
    val text = type?.getCanonicalName(context)?.takeIf { it.isNotEmpty() } ?: "Any"
    return SwiftType { text }
  }
}
