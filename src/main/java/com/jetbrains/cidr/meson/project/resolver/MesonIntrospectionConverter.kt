/*
 * Turns a Meson introspection result into the IDE's external module model and a list of build
 * targets. convert first builds the module. For that it collects one compiler per language into
 * the shared compilers map, reading the compilers meson reports before those named in each
 * target's source groups. It then adds one resolve configuration per target, holding per-language
 * compiler settings and an entry for each file. After that it builds the target list, linking each
 * target to its configuration through the same id. Top-level extensions map meson languages,
 * compiler ids and target types onto IDE kinds, pick the executable out of a compiler command, and
 * report warnings or failures to the resolver context.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.BuildIssueEventImpl
import com.intellij.build.issue.BuildIssue
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.impl.ExternalFileConfigurationBuilder
import com.jetbrains.cidr.external.system.model.impl.ExternalLanguageConfigurationBuilder
import com.jetbrains.cidr.external.system.model.impl.ExternalModuleBuilder
import com.jetbrains.cidr.external.system.model.impl.ExternalResolveConfigurationBuilder
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.CUDALanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.NVCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.project.MesonExternalProjectData
import com.jetbrains.cidr.meson.project.resolver.model.MesonCompilerId
import com.jetbrains.cidr.meson.project.resolver.model.MesonIntroCompilers
import com.jetbrains.cidr.meson.project.resolver.model.MesonIntroLanguage
import com.jetbrains.cidr.meson.project.resolver.model.MesonIntroTargets
import com.jetbrains.cidr.meson.project.resolver.model.MesonIntrospection
import com.jetbrains.cidr.meson.project.resolver.model.MesonTargetType
import java.io.File
import java.nio.file.Path

/**
 * Compilers read during one convert call stay in the compilers map for any later call on the same
 * instance, because nothing ever clears it.
 */
class MesonIntrospectionConverter(private val resolverContext: MesonResolverContext,
                                  private val environment: CPPEnvironment,
                                  private val buildDirectory: Path) {

  fun convert(introspection: MesonIntrospection): Model {
    debug("Parsing meson introspection")

    // Module conversion fills the compilers map that each target's language settings read, so it
    // runs first; the target list is built from the raw introspection alone.
    val module = convertModule(introspection)
    val targets = convertBuildTargets(introspection)

    return Model(module, targets)
  }

  private fun convertModule(introspection: MesonIntrospection): ExternalModule {
    debug("Parsing ExternalModule")

    val module = ExternalModuleBuilder()

    // With no targets, a warning goes to the build output and an empty module is returned, so
    // compiler discovery is skipped entirely.
    if (introspection.targets.targets.isEmpty()) {
      resolverContext.warn(MesonBundle.message("converter.no.targets"))
      return module()
    }

    // Compilers must be known before any target is converted, because convert(target) skips every
    // source group whose language has no entry in compilers.
    readCompilersInfo(introspection)

    introspection.targets.targets.forEach {
      val resolveConfiguration = convert(it)

      // Invoking the builder yields the finished configuration, and each target adds exactly one.
      module.withResolveConfiguration(resolveConfiguration())
    }

    return module()
  }

  private fun convertBuildTargets(introspection: MesonIntrospection): List<MesonExternalProjectData.Target> {
    debug("Parsing MesonExternalProjectData.Target")

    // Target order is kept, with one entry per introspection target even when none of its
    // languages is supported.
    return introspection.targets.targets.map { convertBuildTarget(it) }
  }

  private fun readCompilersInfo(introspection: MesonIntrospection) {
    // One cache serves both passes, so a command string that many targets share is resolved
    // against the environment only once.
    val executablesCache = HashMap<String, String>()

    // Compilers reported by meson are read first; since compilers keeps the first entry per
    // language, their compiler ids win over the id-less entries from source groups. When the
    // introspection has no compilers section, only the source groups supply compilers.
    introspection.compilers?.let { readIntroCompilers(it, executablesCache) }
    readTargetsCompilers(introspection.targets, executablesCache)

    if (LOG.isDebugEnabled) {
      compilers.forEach { (language, info) ->
        debug("Parsed compiler") { listOf(language, info) }
      }
    }
  }

  private fun readIntroCompilers(introCompilers: MesonIntroCompilers, executablesCache: MutableMap<String, String>) {
    introCompilers.compilers.forEach { (mesonLanguage, mesonCompiler) ->
      readCompiler(mesonLanguage, mesonCompiler.compilerCommand, mesonCompiler.id, executablesCache)
    }
  }

  private fun readTargetsCompilers(introTargets: MesonIntroTargets, executablesCache: MutableMap<String, String>) {
    // Every source group of every target is offered; for a language already in compilers,
    // computeIfAbsent returns without resolving any executable.
    introTargets.targets.flatMap { it.sources }.forEach {
      readCompiler(it.language, it.compilerCommand, null, executablesCache)
    }
  }

  private fun readCompiler(mesonLanguage: MesonIntroLanguage,
                           mesonCompilerCommand: List<String>,
                           mesonCompilerId: MesonCompilerId?,
                           executablesCache: MutableMap<String, String>) {

    debug("Parsing compiler info") { listOf(mesonLanguage, mesonCompilerCommand, mesonCompilerId) }

    // Unknown languages are dropped silently, while known languages with no IDE kind are logged as
    // a warning.
    if (mesonLanguage is MesonIntroLanguage.Unknown) return

    val languageKind = mesonLanguage.ocLanguageKind
    if (languageKind == null) {
      LOG.warn("Unsupported language is used in project: $mesonLanguage")
      return
    }

    // The executable is resolved only the first time a language is seen
    compilers.computeIfAbsent(languageKind) {
      val compilerPath = resolveCompilerExecutable(mesonCompilerCommand, executablesCache)
      // The kind comes from meson's compiler id when one was reported, otherwise from the
      // executable's file name.
      CompilerInfo(getCompilerKind(mesonCompilerId, compilerPath), compilerPath)
    }
  }

  private fun resolveCompilerExecutable(compilerCommand: List<String>, cache: MutableMap<String, String>): String {
    // An empty command throws IllegalArgumentException here instead of reaching
    // getCompilerExecutable.
    require(compilerCommand.isNotEmpty())

    val compilerExecutable = compilerCommand.getCompilerExecutable()
    // fail throws MesonResolverException, so after this block compilerExecutable is known to be
    // non-null.
    if (compilerExecutable == null) {
      resolverContext.fail(MesonBundle.message("converter.failed.to.find.compiler.executable", compilerCommand.joinToString(" ")))
    }

    return cache.computeIfAbsent(compilerExecutable) {
      try {
        // The cache is keyed by the raw executable string. If resolution yields no path or throws,
        // the unresolved name is cached and used as it stands, so a compiler that cannot be
        // located does not stop the import.
        val resolveResult = environment.resolveEnvPathToLocalExecutable(buildDirectory, compilerExecutable)
        resolveResult.path ?: compilerExecutable
      } catch (e: Exception) {
        compilerExecutable
      }
    }
  }

  private fun convert(target: MesonIntroTargets.Target): ExternalResolveConfigurationBuilder {
    debug("Parsing target info: name=${target.name}")

    // This id matches the one convertBuildTarget computes for the same target, which is what ties
    // a target to its resolve configuration.
    val configurationBuilder = ExternalResolveConfigurationBuilder(createConfigurationId(target), target.name, buildDirectory.toFile())
      .withToolchainName(environment.toolchain.name)

    val languages = mutableSetOf<OCLanguageKind>()

    for (sources in target.sources) {
      // A source group is skipped when its language has no IDE kind or no compiler was recorded
      // for that language.
      val languageKind = sources.language.ocLanguageKind ?: continue
      val languageInfo = compilers[languageKind] ?: continue

      // A second group in the same language is logged as an error and ignored, so only the first
      // group's switches and files reach the configuration.
      if (languages.contains(languageKind)) {
        LOG.error("Multiple source groups for a single language $languageKind in target ${target.name}")
        continue
      }
      languages.add(languageKind)

      val languageConfigurationBuilder = ExternalLanguageConfigurationBuilder(languageKind)
        .withCompilerKind(languageInfo.kind)
        .withCompilerExecutable(File(languageInfo.path))
        .withCompilerSwitches(sources.parameters)

      configurationBuilder.withLanguageConfiguration(languageConfigurationBuilder())

      debug("Parsed language configuration for target ${target.name}") { listOf(languageConfigurationBuilder) }

      // Generated sources get file configurations too; every path is passed through
      // environment.toLocalPath together with the build directory.
      for (file in (sources.sourceFiles + sources.generatedSourceFiles)) {
        val localFile = File(environment.toLocalPath(buildDirectory.toFile(), file))
        val fileConfigurationBuilder = ExternalFileConfigurationBuilder(localFile, languageKind)

        configurationBuilder.withFileConfiguration(fileConfigurationBuilder())

        debug("Parsed file configuration for target ${target.name}") { listOf(fileConfigurationBuilder) }
      }
    }

    return configurationBuilder
  }

  private fun convertBuildTarget(target: MesonIntroTargets.Target): MesonExternalProjectData.Target {
    val targetType = target.type.targetType

    // Only executables record an output file, namely the first one listed; libraries, other types
    // and executables with no outputs get null.
    val outputFile = if (targetType == MesonExternalProjectData.Target.Type.Executable) {
      target.outputFiles.firstOrNull()?.let { environment.toLocalPath(it) }
    } else {
      null
    }

    val resolveConfigurationId = createConfigurationId(target)

    // The source list holds sourceFiles only; generated sources are not included here.
    return MesonExternalProjectData.Target(target.name, targetType, outputFile, target.sources.flatMap { it.sourceFiles }, resolveConfigurationId)
  }

  // Unit tests get a stable id built from the target's name and type
  private fun createConfigurationId(target: MesonIntroTargets.Target): String {
    // Outside unit tests, meson's own target id is used.
    return if (ApplicationManager.getApplication().isUnitTestMode) target.name + "@" + target.type.type else target.id
  }

  /**
   * Values come from a lambda that runs only when debug logging is on. For example, "Parsed
   * compiler" with two values logs "Profile 'P': Parsed compiler (2):" followed by each value on
   * its own indented line.
   */
  private fun debug(message: String, lazyDebugValues: () -> List<Any?> = { listOf() }) {
    if (!LOG.isDebugEnabled) return

    val sb = StringBuilder()
    sb.append("Profile '${resolverContext.projectSettings.profile().name}': ").append(message)

    lazyDebugValues().let { debugValues ->
      if (debugValues.isNotEmpty()) {
        sb.append(" (${debugValues.size}):")
        debugValues.forEach { sb.append("\n  $it") }
      }
    }

    LOG.debug(sb.toString())
  }

  /**
   * Maps each IDE language kind to the first compiler found for it; readCompiler fills it and
   * convert(target) reads it.
   */
  private val compilers: MutableMap<OCLanguageKind, CompilerInfo> = mutableMapOf()

  data class Model(val module: ExternalModule, val targets: List<MesonExternalProjectData.Target>)
  /**
   * path holds the resolved local path, or the raw executable name when resolution gave none.
   */
  private data class CompilerInfo(val kind: OCCompilerKind, val path: String)
}

/**
 * Languages other than the five listed map to null, which callers treat as unsupported.
 */
internal val MesonIntroLanguage.ocLanguageKind: OCLanguageKind?
  get() =
    when (this) {
        MesonIntroLanguage.C -> CLanguageKind.C
        MesonIntroLanguage.CPP -> CLanguageKind.CPP
        MesonIntroLanguage.ObjectiveC -> CLanguageKind.OBJ_C
        MesonIntroLanguage.ObjectiveCPP -> CLanguageKind.OBJ_CPP
        MesonIntroLanguage.CUDA -> CUDALanguageKind.CUDA
        else -> null
    }

/**
 * Intel maps to the GCC kind, IntelLlvm to Clang, IntelLlvmCl to clang-cl and IntelCl to MSVC; any
 * id not listed gives UnknownCompilerKind.
 */
internal val MesonCompilerId.ocCompilerKind: OCCompilerKind
  get() =
    when (this) {
        MesonCompilerId.Gcc,
        MesonCompilerId.Intel -> GCCCompilerKind

        MesonCompilerId.Clang,
        MesonCompilerId.Armclang,
        MesonCompilerId.Armltdclang,
        MesonCompilerId.Emscripten,
        MesonCompilerId.IntelLlvm,
        MesonCompilerId.Llvm -> ClangCompilerKind

        MesonCompilerId.IntelLlvmCl,
        MesonCompilerId.ClangCl -> ClangClCompilerKind

        MesonCompilerId.Msvc,
        MesonCompilerId.IntelCl -> MSVCCompilerKind

        MesonCompilerId.Nvcc -> NVCCCompilerKind

        else -> UnknownCompilerKind
    }

/**
 * Shared and static libraries both become Library. The when has no else branch, so every
 * MesonTargetType case must be mapped here for the code to compile.
 */
internal val MesonTargetType.targetType: MesonExternalProjectData.Target.Type
  get() =
    when (this) {
        MesonTargetType.Executable -> MesonExternalProjectData.Target.Type.Executable
        MesonTargetType.SharedLibrary,
        MesonTargetType.StaticLibrary -> MesonExternalProjectData.Target.Type.Library

        MesonTargetType.Custom -> MesonExternalProjectData.Target.Type.Custom
        MesonTargetType.Alias,
        MesonTargetType.Compile,
        MesonTargetType.Jar,
        MesonTargetType.SharedModule,
        MesonTargetType.Run,
        is MesonTargetType.Other -> MesonExternalProjectData.Target.Type.Other
    }

/**
 * Returning Nothing lets callers treat a call as ending control flow, so values checked before it
 * are smart-cast afterwards.
 */
internal fun MesonResolverContext.fail(message: String): Nothing {
    throw MesonResolverException(message)
}

/**
 * Returns the last element before the first option (starting with "-" or "/");
 * if the command starts with an option, falls back to the first valid absolute path.
 */
fun List<String>.getCompilerExecutable(): String? {
    var stop = 0
    // stop ends at the first element that starts with "-" or "/", or at the list size if there is
    // none.
    while (stop < this.size && !(this[stop].startsWith("-") || this[stop].startsWith("/"))) stop++

    return when (stop) {
        0 -> this.firstOrNull { it.startsWith("/") }?.takeIf { runCatching { Path.of(it) }.isSuccess }
        else -> this[stop - 1]
    }
}

/**
 * The kind meson reported for the compiler; a compiler seen only in a target's sources has no id, and
 * its kind is told by the executable's file name.
 */
private fun getCompilerKind(mesonCompilerId: MesonCompilerId?, compilerPath: String): OCCompilerKind {
    if (mesonCompilerId != null) return mesonCompilerId.ocCompilerKind
    // Only the file name counts, lowercased with ".exe" removed, so "CL.exe" becomes "cl".
    val name = File(compilerPath).name.lowercase().removeSuffix(".exe")
    return when {
        // "clang-cl" is tested before "clang" because a clang-cl name also contains "clang".
        name.contains("clang-cl") -> ClangClCompilerKind
        name.contains("clang") -> ClangCompilerKind
        name.contains("nvcc") -> NVCCCompilerKind
        // "cl", "cc" and "c++" must match exactly, since "cl" also occurs inside names such as
        // "clang"; "x86_64-w64-mingw32-g++.exe" contains "g++" and yields GCCCompilerKind.
        name == "cl" -> MSVCCompilerKind
        name.contains("gcc") || name.contains("g++") || name == "cc" || name == "c++" -> GCCCompilerKind
        else -> UnknownCompilerKind
    }
}

private fun MesonResolverContext.warn(issue: BuildIssue) {
  // The warning is logged at info level and also posted to the listener as a WARNING build issue
  // event under the context's task, so it appears in the build output.
  LOG.info("Warning during Meson reload: $issue")
  listener.onStatusChange(ExternalSystemBuildEvent(taskId, BuildIssueEventImpl(currentEvent.id ?: "", issue, MessageEvent.Kind.WARNING)))
}

private fun MesonResolverContext.warn(message: String) {
  warn(SimpleBuildIssue(message))
}
