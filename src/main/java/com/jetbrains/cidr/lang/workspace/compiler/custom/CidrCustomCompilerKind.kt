package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import java.io.File

/**
 * The kind of a compiler described in the custom compiler definitions file: what it predefines comes from its
 * definition, and only include paths and macros become its switches.
 */
object CidrCustomCompilerKind : OCCompilerKind {
  override fun getDisplayName(): String = "Custom Defined"

  override fun resolveLanguage(switches: List<String>): OCLanguageKind? = null

  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder): CidrCustomCompilerSwitchBuilder =
    CidrCustomCompilerSwitchBuilder(cidrSwitchBuilder)

  override fun getCompilerInstance(executable: File,
                                   workingDirectory: File,
                                   environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): CidrCustomCompiler =
    CidrCustomCompiler(executable, workingDirectory, environment, tempFilesPool)

  override fun toString(): String = displayName

  /**
   * Supplies this kind, so that stored configurations get it back; executables and CMake ids are matched by others.
   */
  internal class Provider : OCCompilerKindProvider {
    override fun getCompilerKinds(): List<OCCompilerKind> = listOf(CidrCustomCompilerKind)

    override fun compilerByExecutable(executableLocation: String): OCCompilerKind? = null

    override fun compilerByCmakeId(cmakeId: String?): OCCompilerKind? = null
  }
}
