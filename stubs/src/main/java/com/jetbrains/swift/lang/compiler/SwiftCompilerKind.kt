// Stand-in for the Swift language engine's SwiftCompilerKind: the Swift compiler as a compiler kind of the workspace.
package com.jetbrains.swift.lang.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.OCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import com.jetbrains.swift.languageKind.SwiftLanguageKind
import java.io.File

object SwiftCompilerKind : OCCompilerKind {
  override fun getDisplayName(): String = "Swift"

  override fun resolveLanguage(effectiveArguments: List<String>): OCLanguageKind = SwiftLanguageKind

  override fun getSwitchBuilder(generalSwitchBuilder: CidrSwitchBuilder): CompilerSpecificSwitchBuilder? = null

  /** The compiler engine that would query the Swift compiler is not here. */
  override fun getCompilerInstance(compilerFile: File, workingDirectory: File, toolEnvironment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): OCCompiler =
    throw UnsupportedOperationException("no Swift compiler engine")
}
