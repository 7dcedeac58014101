/*
 * Describes how one source file taken from run-configuration data is compiled: toolchain,
 * compiler, options, artifact name and environment. The constructor copies these from
 * CppFileBuildTargetData and resolves the source path, which can touch the file system and
 * run-configuration parameters, so it and its helpers need a background thread. The compiler comes
 * from an explicit override, then from the toolchain's custom C or C++ path, then from a default
 * name chosen by platform. equals and hashCode cover every derived property plus the debug flag,
 * so configurations built from equal data compare equal.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrProgramParameters
import com.jetbrains.cidr.execution.CidrProgramParametersConfigurator
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.CompilerSpecificSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File
import java.nio.file.Files

class
CppFileBuildConfiguration
@RequiresBackgroundThread
constructor(
  private val data: CppFileBuildTargetData,
  private val forceDebugCompilation: Boolean = false
) : CidrBuildConfiguration {
  override val name: String get() = generateName(data)

  val toolchainName: String?
  private val forcedCompiler: String?
  val sourceFile: File
  private val compilerOptions: String?
  val artifactName: String
  val isPassParentEnv: Boolean
  val additionalEnvironment: Map<String, String>

  init {
    toolchainName = data.cppFileRunConfigurationData.toolchainName
    forcedCompiler = data.cppFileRunConfigurationData.compilerFile
    // A null source path fails construction with IllegalStateException; a relative path is
    // resolved here, once, at construction time.
    sourceFile =
      resolveSourceFile(
        data.cppFileRunConfigurationData.sourceFile
        ?: throw IllegalStateException(
          "cppFileRunConfigurationData.sourceFile in CppFileBuildTargetData cannot be null"))
    compilerOptions = data.cppFileRunConfigurationData.compilerOptions
    // The artifact name is the source name without its extension, e.g. main.cpp gives main.
    artifactName = FileUtil.getNameWithoutExtension(sourceFile)
    isPassParentEnv = data.isPassParentEnvs
    additionalEnvironment = data.envs
  }

  companion object {
    @JvmStatic
    fun generateName(data: CppFileBuildTargetData): String = data.runConfigurationName

    /**
     * For example, MinGW with C++ gives g++.exe, Cygwin with C gives gcc.exe, Cygwin with C++
     * falls through to c++.exe, a Unix-like environment with C gives cc, and MSVC gives cl.exe for
     * either language.
     */
    private fun getFallbackCompiler(env: CPPEnvironment, languageKind: OCLanguageKind?): String {
      val compiler = when {
        env.isMSVC -> "cl"
        env.isMinGW -> if (languageKind === CLanguageKind.C) "gcc" else "g++"
        env.isCygwin && languageKind === CLanguageKind.C -> "gcc"
        languageKind === CLanguageKind.C -> "cc"
        else -> "c++"
      }
      val suffix = if (env.isMSVC || env.isMinGW || env.isCygwin) ".exe" else ""
      return compiler + suffix
    }
  }

  // The override wins over everything; a languageKind of C reads the custom C compiler path, and
  // any other value, including null, reads the C++ path.
  @RequiresBackgroundThread
  fun getCompilerFile(env: CPPEnvironment, languageKind: OCLanguageKind?): File = File(
    forcedCompiler
    ?: if (languageKind === CLanguageKind.C)
      env.toolchain.customCCompilerPath ?: getFallbackCompiler(env, languageKind)
    else
      env.toolchain.customCXXCompilerPath ?: getFallbackCompiler(env, languageKind)
  )
  
  @RequiresBackgroundThread
  fun calculateBuildDirectory(): String {
    ApplicationManager.getApplication().assertIsNonDispatchThread()

    // Takes the working directory that the program-parameters configurator fills in from the run
    // configuration.
    val params = CidrProgramParameters().also {
      CidrProgramParametersConfigurator().configureConfiguration(
        it,
        data.runConfiguration
      )
    }
    return params.workingDirectory
  }

  // A relative path is looked up in the project directory first, then in the working directory
  @RequiresBackgroundThread
  private fun resolveSourceFile(file: String): File {
    ApplicationManager.getApplication().assertIsNonDispatchThread()

    // Example: "src/a.cpp" becomes <projectDir>/src/a.cpp if that file exists; otherwise, or when
    // no project directory can be guessed, it is resolved against the build directory without any
    // existence check.
    return if (!OSAgnosticPathUtil.isAbsolute(file)) {
      val projectDir = ProjectUtil.guessProjectDir(data.project)
      val absolute = projectDir
        ?.toNioPath()
        ?.resolve(file)
        ?.takeIf { Files.exists(it) }
      absolute?.toFile()
      ?: File(calculateBuildDirectory()).resolve(file)
    }
    else {
      File(file)
    }
  }

  fun getSwitchBuilder(compilerKind: OCCompilerKind, env: CPPEnvironment): CompilerSpecificSwitchBuilder {
    // The compiler kind must supply a switch builder, or !! throws. Null options count as empty
    // and are split with Windows shell rules for MSVC or MinGW and with bash rules otherwise,
    // Cygwin included; debug info is added only when forced.
    return compilerKind.getSwitchBuilder(CidrSwitchBuilder())!!
      .withCommandLine(compilerOptions ?: "",
                       if (env.isMSVC || env.isMinGW) CidrCompilerSwitches.Format.WINDOWS_SHELL
                       else CidrCompilerSwitches.Format.BASH_SHELL)
      .withExecutable(artifactName)
      .let { if (forceDebugCompilation) it.withDebugInfo() else it }
  }

  // False when no toolchain matches the name (or the default when the name is null), or when the
  // toolchain runs over SSH or Docker.
  val isSupported: Boolean
    get() {
      val toolchain = CPPToolchains.getInstance().getToolchainByNameOrDefault(toolchainName)
      return toolchain != null && toolchain.toolSetKind !in listOf(CPPToolSet.Kind.SSH, CPPToolSet.Kind.DOCKER)
    }

  // Builds a new instance instead of changing this one; the constructor runs again, source
  // resolution included, so this call also needs a background thread.
  fun withForceDebugCompilation(forceDebugCompilation: Boolean) = CppFileBuildConfiguration(data, forceDebugCompilation)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as CppFileBuildConfiguration

    if (forceDebugCompilation != other.forceDebugCompilation) return false
    if (toolchainName != other.toolchainName) return false
    if (forcedCompiler != other.forcedCompiler) return false
    // Paths are compared with FileUtil.filesEqual and hashed with fileHashCode below, so equal
    // objects keep equal hashes.
    if (!FileUtil.filesEqual(sourceFile, other.sourceFile)) return false
    if (compilerOptions != other.compilerOptions) return false
    if (artifactName != other.artifactName) return false
    if (isPassParentEnv != other.isPassParentEnv) return false
    if (additionalEnvironment != other.additionalEnvironment) return false

    return true
  }

  override fun hashCode(): Int {
    var result = forceDebugCompilation.hashCode()
    result = 31 * result + (toolchainName?.hashCode() ?: 0)
    result = 31 * result + (forcedCompiler?.hashCode() ?: 0)
    result = 31 * result + FileUtil.fileHashCode(sourceFile)
    result = 31 * result + (compilerOptions?.hashCode() ?: 0)
    result = 31 * result + artifactName.hashCode()
    result = 31 * result + isPassParentEnv.hashCode()
    result = 31 * result + additionalEnvironment.hashCode()
    return result
  }
}
