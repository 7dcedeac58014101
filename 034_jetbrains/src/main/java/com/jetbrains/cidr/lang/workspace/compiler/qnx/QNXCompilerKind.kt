/*
 * Registers QNX as a compiler kind with the id "qnx" that reuses GCC behaviour for everything
 * except the compiler instance itself. Switches are built by GCCSwitchBuilder, long command lines
 * are shortened with GCC-style response files, and the language is resolved from the switches by
 * the shared helper. getCompilerInstance creates a QNXCompiler, and the nested Provider returns
 * this single object as its only compiler kind.
 */
package com.jetbrains.cidr.lang.workspace.compiler.qnx

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.GCCResponseFileShortener
import com.jetbrains.cidr.lang.workspace.compiler.GCCSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.OCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerCommandLineShortener
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerId
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKindProvider
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import com.jetbrains.cidr.lang.workspace.compiler.resolveLanguageFromSwitches
import java.io.File

/**
 * Represents QNX Compiler Collection.
 */
object QNXCompilerKind : OCCompilerKind {
  /**
   * Exposed as a static field so Java callers can read QNXCompilerKind.ID directly instead of
   * going through INSTANCE.
   */
  @JvmField
  val ID = OCCompilerId("qnx")

  override fun getId(): OCCompilerId = ID

  override fun getDisplayName(): String = "QNX"

  override fun resolveLanguage(switches: MutableList<String>): OCLanguageKind? = resolveLanguageFromSwitches(switches)

  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder): CompilerSpecificSwitchBuilder {
    return GCCSwitchBuilder(cidrSwitchBuilder)
  }

  override fun getCommandLineShortener(): OCCompilerCommandLineShortener {
    return GCCResponseFileShortener()
  }

  override fun getCompilerInstance(
    project: Project,
    compilerExecutable: File,
    compilerWorkingDirectory: File,
    environment: CidrToolEnvironment,
    tempFilesPool: TempFilesPool
  ): OCCompiler {
    return QNXCompiler(compilerExecutable, compilerWorkingDirectory, environment, tempFilesPool)
  }

  /**
   * Returns the display name, "QNX", so logs and lists that print the kind show readable text.
   */
  override fun toString(): String = displayName

  internal class Provider : OCCompilerKindProvider {
    override fun getCompilerKinds(): List<OCCompilerKind> = listOf(QNXCompilerKind)
  }
}
