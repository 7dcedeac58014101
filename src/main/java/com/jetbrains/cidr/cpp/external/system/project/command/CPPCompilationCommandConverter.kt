/*
 * Converts one compilation command into a resolve configuration. It resolves the compiler kind
 * from the executable, reads the raw arguments as switches, and strips the source file's own path
 * from them when the compiler can filter options. It then picks a language kind and wraps one
 * language configuration and one file configuration in the result. The class is its own coroutine
 * scope, and `ensureActive` calls between steps let a cancelled scope stop a conversion midway.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.project.command.CPPCommandObject
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.external.system.model.impl.ExternalFileConfigurationImpl
import com.jetbrains.cidr.external.system.model.impl.ExternalLanguageConfigurationImpl
import com.jetbrains.cidr.external.system.model.impl.ExternalResolveConfigurationImpl
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerBase
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerResolver
import com.jetbrains.cidr.lang.workspace.compiler.OCOptionsFilteringCapable
import com.jetbrains.cidr.lang.workspace.compiler.TempFilesPool
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive

class CPPCompilationCommandConverter(
  private val environment: CPPEnvironment,
  private val project: Project,
  context: CoroutineContext = EmptyCoroutineContext
) : CoroutineScope {
  /**
   * The same-thread dispatcher is on the left of `+`, so any dispatcher passed in `context`
   * replaces it, because the right-hand element wins for the same key.
   */
  override val coroutineContext = ConcurrencyUtil.newSameThreadExecutorService().asCoroutineDispatcher() + context

  @Throws(UnresolvedCompilerException::class)
  fun convert(command: CPPCommandObject): ExternalResolveConfiguration {
    // This only throws when the context holds a cancelled Job; with the default
    // `EmptyCoroutineContext` there is no Job, so it never throws.
    ensureActive()
    val compilerExecutable = command.compilerExecutable
    // An unrecognised compiler aborts the conversion with `UnresolvedCompilerException` instead of
    // falling back to a default kind.
    val compilerKind = OCCompilerResolver.resolve(project, environment.hostMachine.getPath(compilerExecutable.path), environment)
    if (compilerKind == UnknownCompilerKind) {
      throw UnresolvedCompilerException(compilerExecutable)
    }

    // Every argument goes in unchanged; removing the source file happens below, and only for
    // compilers that support filtering.
    val switches = CidrSwitchBuilder().addAllRaw(command.arguments).build()

    val compiler = OCCompilerBase.getCompilerInstance(compilerKind, compilerExecutable, command.directory, environment,
                                                      TempFilesPool.INSTANCE)

    val options = if (compiler is OCOptionsFilteringCapable) {
      // The source file itself, in every supported separator style, is dropped from the options
      val remove = HashSet<String>()
      ensureActive()
      // Both paths are converted to the environment's form, so the relative path below is computed
      // in the same form the compiler sees.
      val resolvedUrl = environment.toEnvPath(command.file.path)
      val directory = environment.toEnvPath(command.directory.path)
      // Each separator adds up to three spellings: the original path, the converted absolute path,
      // and the path relative to the command directory. For example, directory /p and file
      // /p/src/a.cpp add /p/src/a.cpp and src/a.cpp. The HashSet collapses any duplicates.
      for (sep in environment.supportedFileSeparators) {
        remove.add(FileUtilRt.toSystemDependentName(command.originalFilePath, sep))
        val systemIndependentPath = FileUtilRt.toSystemDependentName(resolvedUrl, sep)
        val systemIndependentDirectory = FileUtilRt.toSystemDependentName(directory, sep)
        val systemIndependentRelative = FileUtilRt.getRelativePath(systemIndependentDirectory, systemIndependentPath, sep)
        remove.add(systemIndependentPath)
        if (systemIndependentRelative != null) {
          remove.add(systemIndependentRelative)
        }
      }
      ensureActive()
      compiler.filterOptions(switches, remove)
    } else {
      switches
    }.getList(CidrCompilerSwitches.Format.RAW)
    CPPLog.LOG.debug("Filtered options for file '${command.file}': ${options.joinToString()}")


    // The fallback order is the compiler's reading of the options, then the file name, then C++.
    // So a file with an unknown extension and no language option is treated as C++.
    val languageKind = OCCompilerBase.resolveLanguage(compilerKind, options) ?: OCFileTypeHelpers.getLanguageKind(command.file.name)
    ?: CLanguageKind.CPP
    CPPLog.LOG.debug("Language kind for file '${command.file}': ${languageKind.displayName}")


    // Only CUDA files get an extra switch, the ccbin option taken from the options.
    // `listOfNotNull` leaves the list empty when there is none.
    val extraSwitches = if (languageKind.isCuda) {
      listOfNotNull(NVCCCompiler.getCCBinOption(options)).toMutableList()
    } else mutableListOf()

    val languageConfiguration = ExternalLanguageConfigurationImpl(languageKind, compilerKind, compilerExecutable, extraSwitches)
    val fileConfiguration = ExternalFileConfigurationImpl(command.file, languageKind, options.toMutableList())
    // The id and name both derive from the source file path, so commands for the same file produce
    // the same id.
    return ExternalResolveConfigurationImpl(
      configurationId(command),
      configurationName(command),
      null,
      command.directory,
      environment.toolchain.name,
      mutableSetOf(languageConfiguration),
      mutableSetOf(fileConfiguration))
  }

  /**
   * The exception keeps the executable so callers can report which compiler could not be resolved.
   */
  class UnresolvedCompilerException(val compilerExecutable: File) : Exception(
    CLionExternalSystemBundle.message("command.unknown.compiler.executable.message", compilerExecutable.toString()))
}
