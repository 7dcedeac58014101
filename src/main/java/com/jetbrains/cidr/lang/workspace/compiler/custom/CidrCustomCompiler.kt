/*
 * Answers info queries for custom-kind compilers without running anything. The raw switches are
 * split into single arguments, and then the custom compiler service of each open project is asked
 * for a definition matching the executable, language and arguments. The first definition found
 * supplies the macros and include paths. If no open project has a match, the query throws an
 * ExecutionException that names the executable.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.execution.ExecutionException
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfo
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSplitArgs
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerBase
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File

/**
 * A compiler of the custom kind: it is not run; its macros and include paths are those of the definition that the
 * custom compiler settings of an open project give for it.
 */
class CidrCustomCompiler(executable: File, workingDirectory: File, environment: CidrToolEnvironment, tempFilesPool: TempFilesPool)
  : OCCompilerBase(executable, workingDirectory, environment, tempFilesPool) {

  @Throws(ExecutionException::class)
  override fun collectInfo(languageKind: OCLanguageKind, switches: CidrCompilerSwitches): CompilerInfo {
    // The host's quoting rules are used for splitting, because one raw switch may hold several
    // quoted arguments.
    val arguments = CompilerSplitArgs.parse(switches.getList(CidrCompilerSwitches.Format.RAW), SystemInfo.isWindows)
    // Projects are tried in the order the project manager lists them, and the first non-null
    // definition is used.
    val definition = ProjectManager.getInstance().openProjects.firstNotNullOfOrNull {
      it.service<CidrCustomCompilerService>().findDefinition(myExecutable.toPath(), languageKind, arguments)
    } ?: throw ExecutionException(CidrCustomCompilerBundle.message("custom.compiler.definition.not.found", myExecutable.path))
    // A null value gives "#define NAME" only; for example, __ACME__ with value 1 gives "#define
    // __ACME__ 1".
    val defines = definition.defines.map { (name, value) -> if (value == null) "#define $name" else "#define $name $value" }
    // Every path from the definition is treated as a system header path.
    val paths = definition.includePaths.map { HeadersSearchPath(it, HeadersSearchPath.Kind.SYSTEM) }
    return CompilerInfo(switches, defines, mapOf(), paths, listOf(), listOf(), listOf(), 0)
  }
}
