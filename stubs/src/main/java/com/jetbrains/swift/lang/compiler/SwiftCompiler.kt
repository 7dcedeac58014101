// Stand-in for the Swift language engine's SwiftCompiler: where the clang that goes with the Swift toolchain lies.
package com.jetbrains.swift.lang.compiler

import com.jetbrains.swift.SwiftCompilerSettings
import java.io.File

object SwiftCompiler {
  /** The toolchain's clang, or null when no toolchain is set or it has none. */
  val clangCompiler: File?
    get() = SwiftCompilerSettings.getInstance().getTool("clang")
}
