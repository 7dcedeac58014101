/*
 * Keeps the backend C++ project model held by the solution in step with the IDE's C/C++ workspace.
 * Listener events queue sync requests in a merging queue. Each sync runs in a read action: it
 * collects the sources of every resolve configuration, converts each file's compiler settings into
 * CustomToolsetSettings, collects header files and picks fallback settings. It then writes only
 * the differences into the model and fires mustReload. Until a selection-change or
 * workspace-initialized event sets initialLoadScheduled, all other events are dropped, and the
 * first sync after that marks the model as loaded.
 */
package com.jetbrains.cidr.radler.projectmodel

import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.project.stateStore
import com.intellij.util.getApplication
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.CUDALanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.search.scopes.OCExplicitSourcesSearchScope
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.OCWorkspaceListener
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompiler
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeaturesProvider
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rider.cpp.fileType.CppFileType
import com.jetbrains.rider.model.CppProjectModel
import com.jetbrains.rider.model.CustomToolsetSettings
import com.jetbrains.rider.model.GnuNullUnderlyingType
import com.jetbrains.rider.model.LanguageDialect
import com.jetbrains.rider.model.LanguageKind
import com.jetbrains.rider.model.LanguageStandard
import com.jetbrains.rider.model.SizeTUnderlyingType
import com.jetbrains.rider.model.TargetArchitecture
import com.jetbrains.rider.model.cppProjectModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.protocol
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.annotations.TestOnly

/**
 * Project-level service obtained through getInstance. It owns the sync queue and the initial-load
 * flag that the Listener's events drive.
 */
@Service(Service.Level.PROJECT)
internal class RadSyncProject(private val project: Project) : LifetimedService() {
  /**
   * The model shared with the backend. sendDiffUpdate writes its sourceFiles map, headerFiles set
   * and the fallback, name and basePath fields, and scheduleProjectSync sets its loaded flag.
   */
  private val cppProject: CppProjectModel = project.solution.cppProjectModel

  /**
   * The arguments are name, a 500 ms merge span, active from the start, any modality, disposed
   * together with this service, no activation component, and execution off the dispatch thread.
   * Because the timer is not restarted on add, a steady stream of events still lets a pending sync
   * run about 500 ms after the first one was queued.
   */
  private val projectSyncQueue = MergingUpdateQueue(
      "updatingProjectQueue",
      500,
      true,
      MergingUpdateQueue.ANY_COMPONENT,
      this,
      null,
      false).setRestartTimerOnAdd(false)

  init {
    // Keeps the queue delaying and merging updates in every mode, so a test has to call flushQueue
    // to run a pending sync.
    projectSyncQueue.isPassThrough = false
  }

  /**
   * Flips from false to true once, in the first scheduleInitialProjectSync, and is never reset.
   * While it is false, scheduleProjectSync() ignores requests.
   */
  private val initialLoadScheduled = AtomicBoolean(false)

  val isProjectLoaded: Boolean
    get() = cppProject.loaded.hasTrueValue && initialLoadScheduled.get()

  private fun scheduleInitialProjectSync() {
    // compareAndSet returns true for the first caller only. For example, if the
    // workspace-initialized and selection-changed events both arrive, the first queues
    // DoProjectSync(true) and the second queues an ordinary DoProjectSync(false).
    val isInitialLoad = initialLoadScheduled.compareAndSet(false, true)

    scheduleProjectSync(isInitialLoad)
  }

  private fun scheduleProjectSync() {
    // Workspace, VFS and root events that come before the initial load are dropped here rather
    // than queued. The initial sync later reads the full current state anyway.
    if (!initialLoadScheduled.get()) {
      return
    }

    scheduleProjectSync(isInitialLoad = false)
  }

  private fun scheduleProjectSync(isInitialLoad: Boolean) {
    logger.info("Scheduling C++ project model sync${if (isInitialLoad) " (initial load)" else ""}")
    // The update's identity is its name, so the queue merges pending requests only with others
    // that share the same isInitialLoad value. At most one initial and one regular sync can wait
    // at a time.
    projectSyncQueue.queue(Update.create("DoProjectSync($isInitialLoad)") {
      // The sync reads workspace configurations and virtual files on a pooled thread, so it needs
      // a read action.
      getApplication().runReadAction {
        // The dispatcher allowance is tied to def's lifetime, and the finally block terminates it
        // even when sendProjectsToBackend throws.
        val def = LifetimeDefinition()
        try {
          (project.protocol.scheduler as IRdDispatcher).allowBackgroundThreadAndSuppressPumping(def.lifetime)
          sendProjectsToBackend()

          // Only an initial sync sets loaded, and only after the model was written, so
          // isProjectLoaded cannot become true before the first data is in place.
          if (isInitialLoad && !cppProject.loaded.hasTrueValue) {
            cppProject.loaded.set(true)
          }
        }
        finally {
          def.terminate()
        }
      }
    })
  }

  /**
   * Causes queue processing immediately, without waiting in current EDT while corresponding task completes.
   * Should be used only for testing.
   */
  @TestOnly fun flushQueue() {
    logger.info("Flushing C++ project model queue")
    // Runs pending updates now instead of waiting for the 500 ms span, which is needed in tests
    // because passThrough is off.
    projectSyncQueue.flush()
  }

  /**
   * Builds the full desired state from scratch on every sync (sources with settings, headers and a
   * fallback) and hands it to sendDiffUpdate, which sends only the changes.
   */
  private fun sendProjectsToBackend() {
    // A HashSet is used because a file listed by several configurations must be converted once.
    val sources = HashSet<VirtualFile>()
    val configurations = OCWorkspace.getInstance(project).configurations
    for (configuration in configurations) {
      sources.addAll(configuration.sources)
    }

    val newSources = HashMap<VirtualFile, CustomToolsetSettings>()
    for (source in sources) {
      // Each file is converted only with its preselected configuration. A file with no such
      // configuration or no declared language kind gets no entry.
      val configuration = OCResolveConfigurations.getPreselectedConfiguration(source, project)
                          ?: continue

      val languageKind = configuration.getDeclaredLanguageKind(source)
                         ?: continue

      val compilerSettings = configuration.getCompilerSettings(languageKind, source)
      // Returns null when the language kind has no counterpart or when the settings carry no
      // language standard. The file is then left out of the sources.
      val compilerSettings1 = convertSettings(languageKind, configuration.displayName, compilerSettings)
      if (compilerSettings1 == null) {
        logger.info("Could not convert compiler settings to R++ format for $source")
        continue
      }

      newSources[source] = compilerSettings1
    }

    val newHeaders = HashSet<VirtualFile>()
    // A header is any explicitly specified project file of C++ file type that did not end up as a
    // source. This includes a source whose conversion failed above.
    for (file in OCExplicitSourcesSearchScope.getExplicitlySpecifiedProjectSourceFiles(project)) {
      if (file.fileType is CppFileType && file !in newSources) {
        newHeaders.add(file)
      }
    }

    // Only the configuration half of the returned pair is used.
    val fallbackConfig = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configurations).first
    var newFallback: CustomToolsetSettings? = null
    // C++ settings are tried first and C settings second. For example, if the C++ settings lack a
    // language standard, convertSettings returns null and the C settings are tried. If both fail,
    // newFallback stays null.
    for (kind in arrayOf<OCLanguageKind>(CLanguageKind.CPP, CLanguageKind.C)) {
      val compilerSettings = fallbackConfig?.getCompilerSettings(kind)
      newFallback = if (fallbackConfig == null || compilerSettings == null) null else convertSettings(kind, fallbackConfig.displayName, compilerSettings)
      if (newFallback != null) break
    }

    if (newFallback == null) {
      //do not send headers if there is no fallback configuration
      logger.info("refusing to send headers without the fallback configuration")
      // Headers have no settings of their own, so without a fallback every header is dropped from
      // this update.
      newHeaders.clear()
    }

    sendDiffUpdate(newSources, newHeaders, newFallback)
  }

  private fun sendDiffUpdate(sources: HashMap<VirtualFile, CustomToolsetSettings>,
                             headers: HashSet<VirtualFile>,
                             fallback: CustomToolsetSettings?) {
    logger.info("Sending updates, project model has ${sources.size} sources and ${headers.size} headers")
    // Starts from a copy of every path the model currently holds. Each path that appears in the
    // new sources is struck off, and whatever remains is stale and is removed below.
    val sourcesToRemove = hashSetOf<String>(*cppProject.sourceFiles.keys.toTypedArray())
    for ((virtualFile, settings) in sources) {
      val path: String = virtualFile.path
      sourcesToRemove.remove(path)
      // Paths whose settings are equal to the stored ones are skipped, so unchanged entries cause
      // no writes to the shared model.
      if (cppProject.sourceFiles.containsKey(path) && cppProject.sourceFiles[path] == settings) {
        // The file and settings has not changed
        continue
      }
      // Updating a setting
      cppProject.sourceFiles[path] = settings
    }

    for (p in sourcesToRemove) {
      // Removal happens after the update loop, because only then does sourcesToRemove hold exactly
      // the paths that are absent from the new state.
      cppProject.sourceFiles.remove(p)
    }

    // The same mark-and-sweep as for sources, applied to the header path set.
    val headersToRemove = hashSetOf<String>(*cppProject.headerFiles.toTypedArray())
    for (file in headers) {
      val path: String = file.path
      headersToRemove.remove(path)
      if (cppProject.headerFiles.contains(path)) {
        // Already added
        continue
      }
      cppProject.headerFiles.add(path)
    }
    for (p in headersToRemove) {
      cppProject.headerFiles.remove(p)
    }
    // The fallback is set only when it differs, and that includes a change to or from null.
    if (fallback != cppProject.fallback.value) {
      cppProject.fallback.set(fallback)
    }

    val projectBasePath = project.stateStore.projectBasePath
    val baseProjectPath = projectBasePath.toString()

    if (logger.isTraceEnabled) {
      logger.trace("Sending " + cppProject.printToString())
    }

    // The name is the identity hash of this Project object, so it differs between Project
    // instances even for the same directory.
    cppProject.name.set(System.identityHashCode(project).toString())
    cppProject.basePath.set(baseProjectPath)
    // Fired last, after every map, set and field above has been written.
    cppProject.mustReload.fire()
  }

  /**
   * CUDA is treated as C++. Objective-C and Objective-C++ are downgraded to C and C++ with a
   * warning. Any other kind yields null, which makes convertSettings reject the file.
   */
  private fun convertLanguage(language: OCLanguageKind): LanguageKind? {
    return when {
      language == CLanguageKind.C -> LanguageKind.C
      language == CLanguageKind.CPP -> LanguageKind.Cpp
      language == CUDALanguageKind.CUDA -> LanguageKind.Cpp
      language == CLanguageKind.OBJ_C -> {
        logger.warn("Unsupported language: $language, falling back to C")
        LanguageKind.C
      }
      language == CLanguageKind.OBJ_CPP -> {
        logger.warn("Unsupported language: $language, falling back to Cpp")
        LanguageKind.Cpp
      }
      else -> null
    }
  }

  /**
   * Returns null in two cases: an unsupported language kind, or a missing LANGUAGE_STANDARD
   * feature. Otherwise it derives the architecture, macros, extension flags and dialect and packs
   * them together with the paths and configName.
   */
  private fun convertSettings(language: OCLanguageKind, configName: String, input: OCCompilerSettings): CustomToolsetSettings? {
    val languageKind = convertLanguage(language)
    if (languageKind == null) {
      logger.info("Unsupported language " + language)
      return null
    }

    // The capacities are only size hints taken from the total number of search paths.
    val includePaths: MutableList<String> = ArrayList(input.headersSearchPaths.size)
    val frameworkPaths: MutableList<String> = ArrayList(input.headersSearchPaths.size)

    // Built-in header paths are appended after the regular include paths
    val builtinIncludePaths: MutableList<String> = ArrayList(input.headersSearchPaths.size)

    for (it: HeadersSearchPath in input.headersSearchPaths) {
      // Recursive paths are dropped before the framework check, so a recursive framework path is
      // skipped as well.
      if (it.isRecursive()) {
        logger.info("Skipping a framework or recursive include path " + it.getPath())
        continue
      }

      if (it.isFrameworksSearchPath) {
        frameworkPaths.add(FileUtil.toSystemDependentName(it.path))
      } else {
        if (it.isBuiltInHeaders) {
          // Built-in header paths are kept apart so that they can be placed after every regular
          // path.
          builtinIncludePaths.add(FileUtil.toSystemDependentName(it.path))
        } else {
          includePaths.add(FileUtil.toSystemDependentName(it.path))
        }
      }
    }

    // Resulting order: for example, user paths A and B followed by built-in path C gives [A, B,
    // C], whatever order the input listed them in.
    includePaths.addAll(builtinIncludePaths)

    val implicitIncludes = input.implicitIncludes.map { it.path }

    // The pointer size decides the architecture. A value of 8 gives AMD64, 4 gives X86, and
    // anything else, including a missing value, falls back to X86 with a log line.
    val sizeOfSizeT = input.getCompilerFeatures().get(OCCompilerFeatures.TypeSize.POINTER) as Short?
    val architecture = if (sizeOfSizeT?.toInt() == 4) {
      TargetArchitecture.X86
    } else if (sizeOfSizeT?.toInt() == 8) {
      TargetArchitecture.AMD64
    } else {
      logger.info("R# can only handle size_t of size 4 or 8, CLion requests $sizeOfSizeT. Assuming 4 instead.")
      TargetArchitecture.X86
    }
    val targetArchitecture = architecture

    // Every occurrence of the listed test and built-in function macros is removed before parsing.
    // The result is in name=definition form, for example "__GNUC__=9".
    val predefinedMacros = extractMacroDefinitions((input.preprocessorDefines
        - GCCCompiler.getClangTestMacros().toSet()
        - GCCCompiler.getGCCBuiltInFunctionMacros().toSet()
    ))

    // A compilation unit without a language standard is skipped
    if (input.getCompilerFeatures()[OCCompilerFeatures.LANGUAGE_STANDARD] == null) return null
    // The cast cannot fail on null, because the check above has already returned for a missing
    // standard.
    val standard = input.getCompilerFeatures()[OCCompilerFeatures.LANGUAGE_STANDARD] as OCLanguageStandard

    // The host compiler kind takes precedence over the target compiler kind when it is known
    val hostCompilerFeature = input.getCompilerFeatures()[OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND]
    // Falls back to the settings' own compiler kind when the host kind is absent or not an
    // OCCompilerKind.
    val compilerKind = if (hostCompilerFeature is OCCompilerKind) {
      hostCompilerFeature
    } else {
      input.getCompilerKind()
    }
    // GNU compatibility holds for clang-cl, or whenever any macro entry starts with "__GNUC__",
    // such as "__GNUC__=11".
    val hasGNUExtensions = compilerKind is ClangClCompilerKind || predefinedMacros.any { it.startsWith("__GNUC__") }
    val isGNUCompatible = hasGNUExtensions
    // Needs the exact entry "__STRICT_ANSI__=1", which is what "#define __STRICT_ANSI__ 1" becomes
    // after extractMacroDefinitions.
    val areGNUExtensionsEnabled = (hasGNUExtensions && !predefinedMacros.contains("__STRICT_ANSI__=1"))
    val areMicrosoftExtensionsEnabled = hasMSVCExtensions(compilerKind, predefinedMacros, input.getCompilerSwitches())

    val compilerFeatures = input.getCompilerFeatures()
    // The provider carries the flags computed here, so that dialect features missing from
    // compilerFeatures can be computed from them.
    val provider = RadCompilerFeaturesProvider(
        compilerFeatures,
        areMicrosoftExtensionsEnabled,
        areGNUExtensionsEnabled,
        isGNUCompatible,
        standard
    )

    val languageDialect = extractLanguageDialect(
        compilerFeatures,
        predefinedMacros,
        areMicrosoftExtensionsEnabled,
        areGNUExtensionsEnabled,
        isGNUCompatible,
        hasClangExtensions(compilerKind),
        targetArchitecture,
        provider
    )

    return CustomToolsetSettings(
        languageKind,
        includePaths,
        frameworkPaths,
        configName,
        targetArchitecture,
        implicitIncludes,
        languageStandard(standard),
        predefinedMacros,
        languageDialect
    )
  }

  private fun hasClangExtensions(compilerKind: OCCompilerKind?): Boolean {
    return (compilerKind is ClangClCompilerKind
        || compilerKind is ClangCompilerKind
        || compilerKind is AppleClangCompilerKind)
  }

  /**
   * MSVC and clang-cl always count as having MS extensions. Plain clang counts when the raw
   * switches contain -fms-extensions or a macro is exactly _WIN32=1 or _WIN64=1. A MinGW macro
   * returns false at once, even if a Windows macro or the switch was seen first. Every other
   * compiler kind gives false.
   */
  private fun hasMSVCExtensions(compilerKind: OCCompilerKind?, predefinedMacros: List<String>, compilerSwitches: CidrCompilerSwitches?): Boolean {
    if (compilerKind is MSVCCompilerKind || compilerKind is ClangClCompilerKind) {
      return true
    }
    if (compilerKind is ClangCompilerKind) {
      // With no switches, an empty list is used, so only the macros decide.
      val switches: List<String> = (compilerSwitches?.getList(CidrCompilerSwitches.Format.RAW)
          ?: emptyList())
      val hasMsExtensions =  switches.contains("-fms-extensions")
      var isForWindows = false
      for (macro in predefinedMacros) {
        if (macro.equals("_WIN32=1") || macro.equals("_WIN64=1")) {
          isForWindows = true
        } else if (macro.equals("__MINGW32__=1") || macro.equals("__MINGW64__=1")) {
          return false
        }
      }
      return hasMsExtensions || isForWindows
    }
    return false
  }

  private fun extractLanguageDialect(
    compilerFeatures: Map<OCCompilerFeatures.Type<*>, Any?>,
    predefinedMacros: List<String>,
    msExtensions: Boolean,
    gnuExtensions: Boolean,
    gnuCompatible: Boolean,
    clangExtensions: Boolean,
    targetArchitecture: TargetArchitecture,
    provider: RadCompilerFeaturesProvider
  ):
      LanguageDialect {
    // Takes the stored value when the feature key is present and otherwise the value computed
    // through the provider. Only an exact Boolean true counts, so null or a missing value gives
    // false.
    fun extractLanguageDialectFlag(feature: OCCompilerFeatures.Feature): Boolean = compilerFeatures.getOrDefault(feature, feature.compute(provider)) == true

    return LanguageDialect(
      msExtensions = msExtensions,
      gnuExtensions = gnuExtensions,
      isGNUCompatible = gnuCompatible,
      hasGNUAutoType = extractLanguageDialectFlag(OCCompilerFeatures.Feature.GCC_AUTO_TYPE),
      hasClangExtensions = clangExtensions,
      isCVariableDeclarationRulesAreC89Compatible =  extractLanguageDialectFlag(OCCompilerFeatures.Feature.C_VARIABLE_DECLARATION_RULES_ARE_C89_COMPATIBLE),
      isCNullPtr = extractLanguageDialectFlag(OCCompilerFeatures.Feature.C_NULLPTR),
      isCAutoType = extractLanguageDialectFlag(OCCompilerFeatures.Feature.C_AUTO_TYPE),
      isCConstExpr = extractLanguageDialectFlag(OCCompilerFeatures.Feature.C_CONSTEXPR),
      isBuiltinBitCastEnabled = extractLanguageDialectFlag(OCCompilerFeatures.Feature.BUILTIN_BIT_CAST),
      isBuiltinSourceLocationEnabled = extractLanguageDialectFlag(OCCompilerFeatures.Feature.BUILTIN_SOURCE_LOCATION),
      sizeTUnderlyingType = getUnderlyingSizeType(predefinedMacros, targetArchitecture, msExtensions),
      builtinNullUnderlyingType = when(targetArchitecture) {
        // GNU null is int on X86 and long on AMD64. This when covers just these two architectures.
        TargetArchitecture.X86 -> GnuNullUnderlyingType.INT
        TargetArchitecture.AMD64 -> GnuNullUnderlyingType.LONG
      },
      hasCxxTypeInfoInGlobalNamespace = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_TYPE_INFO_IN_GLOBAL_NAMESPACE),
      isCxxMsAllowBindingRvalueToLvalueReference = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_MS_ALLOW_BINDING_RVALUE_TO_LVALUE_REFERENCE),
      isCxxMsPreferCopyCtorOverUserDefined = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_MS_PREFER_COPY_CTOR_OVER_USER_DEFINED),
      isCxxMsHasMakeIntegerSeq = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_MS_HAS_MAKE_INTEGER_SEQ),
      isCxxMsHasTypePackElement = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_MS_HAS_TYPE_PACK_ELEMENT),
      isCxxGnuIntegerPack = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_GNU_INTEGER_PACK),
      hasCxxIsSame = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_HAS_IS_SAME),
      hasCxxIsConvertible = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_HAS_IS_CONVERTIBLE),
      hasCxxIsNothrowConvertible = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_HAS_IS_NOTHROW_CONVERTIBLE),
      cxxAlternativeOperatorsIsKeyword = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_ALTERNATIVE_OPERATORS),
      cxxBuiltinWcharIsKeyword = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_BUILTIN_WCHAR),
      cxxExceptionsAreKeywords = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_EXCEPTIONS),
      cxxBuiltinChar16IsCharPlus = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_BUILTIN_CHAR16),
      cxxBuiltinChar32IsCharPlus = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_BUILTIN_CHAR32),
      cxxAutoIsKeyword = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_AUTO_TYPE),
      cxxNoexceptIsKeyword = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_NOEXCEPT),
      cxxExplicitConversionOperators = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_EXPLICIT_CONVERSION_OPERATORS),
      cxxDelegatingConstructors = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_DELEGATING_CONSTRUCTORS),
      cxxDefaultDeleteFunctions = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_DEFAULTED_AND_DELETED_FUNCTIONS),
      cxxOverrideControl = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_OVERRIDE_CONTROL),
      cxxGeneralizedInitializers = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_GENERALIZED_INITIALIZERS),
      cxxNullptrIsKeyword = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_NULLPTR),
      cxxNonstaticMemberInit = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_NONSTATIC_MEMBER_INIT),
      cxxLambdas = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_LAMBDAS),
      cxxRawStringLiterals = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_RAW_STRING_LITERALS),
      cxxUserLiterals = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_USER_LITERALS),
      cxxAttributes = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_ATTRIBUTES),
      cxxConstexprIsKeyword = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_CONSTEXPR),
      cxxHasImplicitConstOnConstexprMember = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_HAS_IMPLICIT_CONST_ON_CONSTEXPR_MEMBER),
      cxxBinaryLiterals = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_BINARY_LITERALS),
      cxxReturnTypeDeduction = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_RETURN_TYPE_DEDUCTION),
      cxxGenericLambdas = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_GENERIC_LAMBDAS),
      cxxStringBuiltins = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_STRING_BUILTINS),
      cxxStructuredBindings = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_STRUCTURED_BINDINGS),
      cxxCtad = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_CTAD),
      cxxGuaranteedCopyElision = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_GUARANTEED_COPY_ELISION),
      cxxAggregatesWithBaseClasses = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_AGGREGATES_WITH_BASE_CLASSES),
      cxxInlineVariables = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_INLINE_VARIABLES),
      cxxConstexprIf = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_CONSTEXPR_IF),
      cxxIfInitializers = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_IF_INITIALIZERS),
      cxxNestedNamespaces = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_NESTED_NAMESPACES),
      cxxHasAutoWithListInitFix = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_HAS_AUTO_WITH_LIST_INIT_FIX),
      cxxBuiltinIsConstantEvaluated = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_BUILTIN_IS_CONSTANT_EVALUATED),
      cxxObjectTemplateParameters = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_OBJECT_TEMPLATE_PARAMETERS),
      cxxConsteval = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_CONSTEVAL),
      cxxConstinit = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_CONSTINIT),
      cxxUsingEnum = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_USING_ENUM),
      cxxDefaultConstructibleAndAssignableStatelessLambdas = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_DEFAULT_CONSTRUCTIBLE_AND_ASSIGNABLE_STATELESS_LAMBDAS),
      cxxThreeWayComparison = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_THREE_WAY_COMPARISON),
      cxxCtadForAggregatesAndTypeAliases = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_CTAD_FOR_AGGREGATES_AND_TYPE_ALIASES),
      cxxProhibitAggregatesWithUserDeclaredConstructors = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_PROHIBIT_AGGREGATES_WITH_USER_DECLARED_CONSTRUCTORS),
      cxxAggregateParenInit = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_AGGREGATE_PAREN_INIT),
      cxxRangeForInitializers = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_RANGE_FOR_INITIALIZERS),
      cxxBuiltinChar8 = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_BUILTIN_CHAR8),
      cxxCoroutines = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_COROUTINES),
      cxxConcepts = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_CONCEPTS),
      cxxCpp20StructuredBindings = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_CPP_20_STRUCTURED_BINDINGS),
      cxxCpp20TemplateFunctionsDisambiguation = extractLanguageDialectFlag(OCCompilerFeatures.Feature.CXX_CPP_20_TEMPLATE_FUNCTIONS_DISAMBIGUATION),
    )
  }

  /**
   * Without a __SIZE_TYPE__ macro, the type follows the architecture. With one, it counts the
   * "long" words in the definition. For example, "__SIZE_TYPE__=long unsigned int" has one, which
   * gives UNSIGNED_LONG.
   */
  private fun getUnderlyingSizeType(predefinedMacros: List<String>, targetArchitecture: TargetArchitecture, msExtensions: Boolean): SizeTUnderlyingType {
    val sizeTypeMacroContent = predefinedMacros.firstOrNull { it.startsWith("__SIZE_TYPE__")}
    // An entry that was found always contains '=', so this branch is taken only when no macro
    // starts with __SIZE_TYPE__.
    if (sizeTypeMacroContent.isNullOrEmpty()) {
      return when (targetArchitecture) {
        TargetArchitecture.X86 -> SizeTUnderlyingType.UNSIGNED
        // Without the macro, AMD64 uses unsigned long long when MS extensions are on and unsigned
        // long otherwise.
        TargetArchitecture.AMD64 -> if (msExtensions) SizeTUnderlyingType.UNSIGNED_LONGLONG else SizeTUnderlyingType.UNSIGNED_LONG
        else -> SizeTUnderlyingType.UNSIGNED_LONGLONG
      }
    } else {
      // For an empty definition such as "__SIZE_TYPE__=", this is "", which has no "long" words
      // and maps to UNSIGNED.
      val definition = sizeTypeMacroContent.substringAfter('=')
      val longCount = definition.split(' ').count { it == "long" }
      return when (longCount) {
        0 -> SizeTUnderlyingType.UNSIGNED
        1 -> SizeTUnderlyingType.UNSIGNED_LONG
        2 -> SizeTUnderlyingType.UNSIGNED_LONGLONG
        else -> {
          logger.warn("Invalid __SIZE_TYPE__ definition: $sizeTypeMacroContent.")
          // Fall back to the biggest unsigned type
          SizeTUnderlyingType.UNSIGNED_LONGLONG
        }
      }
    }
  }

  /**
   * A null result is passed on as-is into CustomToolsetSettings. In that case the file stays in
   * the sources with no language standard.
   */
  private fun languageStandard(standard: OCLanguageStandard): LanguageStandard? {
    return when (standard) {
      OCLanguageStandard.CPP98 -> LanguageStandard.Cpp98
      OCLanguageStandard.CPP11 -> LanguageStandard.Cpp11
      OCLanguageStandard.CPP14 -> LanguageStandard.Cpp14
      OCLanguageStandard.CPP17 -> LanguageStandard.Cpp17
      OCLanguageStandard.CPP20 -> LanguageStandard.Cpp20
      OCLanguageStandard.CPP23 -> LanguageStandard.Cpp23
      OCLanguageStandard.C89 -> LanguageStandard.C89
      OCLanguageStandard.C99 -> LanguageStandard.C99
      OCLanguageStandard.C11 -> LanguageStandard.C11
      OCLanguageStandard.C17 -> LanguageStandard.C17
      OCLanguageStandard.C23 -> LanguageStandard.C23
      // Other standards have no counterpart
      else -> null
    }
  }

  /**
   * Splits one "#define" line into the macro name and a "key=definition" string. For example,
   * "#define FOO(a, b) a+b" gives name FOO and content "FOO(a, b)=a+b", and "#define X" gives
   * "X=". Returns null for an empty name or an unclosed parameter list.
   */
  private fun parseDefine(line: String): Pair<String, String>? {
    fun isSpace(char: Char): Boolean {
      return char == ' '
    }

    fun isStopChar(char: Char): Boolean {
      // the macro name ends at a space or at the start of the parameter list
      return char == ' ' || char == '('
    }

    // Callers must pass a line that starts with DEFINE. extractMacroDefinitions checks this before
    // calling.
    assert(line.startsWith(DEFINE))

    var pos = DEFINE.length

    // skip preprocessor whitespace
    while (pos < line.length && isSpace(line[pos])) {
      ++pos
    }

    // macro name may not be empty
    val nameStart = pos
    // The name runs up to the first space or '(', or up to the end of the line.
    while (pos < line.length && !isStopChar(line[pos])) {
      ++pos
    }
    val nameEnd = pos
    if (nameEnd == nameStart) {
      logger.info("could not parse #define: empty name. line was: $line")
      return null
    }

    // try to parse parameter names if present
    var parametersEnd = -1 // will be set if found parameters of the macro --- required for non-parameter macros for the <key> part

    // skip preprocessor whitespace (along #define X (3)) --- is this possible?
    while (pos < line.length && isSpace(line[pos])) {
      ++pos
    }

    // A parameter list is recognised only when '(' directly follows the name. In "#define X (3)"
    // the space moves pos past nameEnd, so X is a simple macro with the definition "(3)".
    if (pos == nameEnd && pos < line.length && line[pos] == '(') {
      // Stops at the first ')', so the parameter list is assumed to hold no nested parentheses.
      while (pos < line.length && line[pos] != ')') ++pos
      if (pos == line.length || line[pos] != ')') {
        // parentheses are not closed
        logger.info("could not parse #define: parameters were not closed. line was: $line")
        return null
      }
      // include ')'
      parametersEnd = ++pos
    }

    val name = line.substring(nameStart, nameEnd)
    // For a function-like macro, the key keeps the parameter list. For a simple macro, it is just
    // the name.
    val lhsEnd = if (parametersEnd != -1) {
      // macro with parameters --- take everything up to the last ')'
      parametersEnd
    } else {
      // simple macro --- stop earlier
      nameEnd
    }

    val key = line.subSequence(nameStart, lhsEnd).trim() // trim is not needed, [pos] wasn't a space
    // Everything after the key is the definition, with the whitespace at both ends trimmed.
    val definition = line.subSequence(lhsEnd, line.length).trim()

    val content = "$key=$definition" // format: <key>=<definition>
    return Pair(name, content)
  }

  /**
   * Replays the lines in order into a name-to-content map. Macros whose name starts with
   * __CIDR_clang are left out. The output follows HashMap iteration order, not input order. For
   * example, ["#define A 1", "#define A 2", "#define B", "#undef B"] gives ["A=2"].
   */
  private fun extractMacroDefinitions(preprocessorDefines: List<String>): List<String> {
    // A later #define replaces an earlier one with the same name, #undef removes it.
    val nameToContent = HashMap<String, String>()
    for (line in preprocessorDefines) {
      if (line.startsWith(DEFINE)) {
        // A line that parseDefine rejects is skipped, and any earlier definition of the same name
        // is kept.
        val (name, content) = parseDefine(line) ?: continue
        if (!name.startsWith("__CIDR_clang")) {
          nameToContent[name] = content
        }
      } else if (line.startsWith(UNDEF)) {
        // An #undef must name exactly one macro. "#undef A B" is logged and ignored, and "#undef
        // Z" for an unknown Z removes nothing.
        val parts = line.subSequence(UNDEF.length, line.length).trim().split(' ')
        if (parts.size != 1) {
          logger.info("could not parse #undef line: $line")
          continue
        }
        nameToContent.remove(parts[0])
      } else {
        // a line that is neither #define nor #undef is only traced
        logger.trace("unrecognized line in preprocessor defines: $line")
      }
    }
    return nameToContent.values.toList()
  }

  /**
   * Turns workspace, VFS and module-root events into sync requests. Selection changes and
   * workspace initialization take the initial path, which can open the load gate. The other events
   * take the regular path, which is dropped until the gate is open.
   */
  class Listener(val project: Project) : OCWorkspaceListener, BulkFileListener, ModuleRootListener {
    override fun selectedResolveConfigurationChanged() {
      logger.info("Processing changed resolve configuration")
      invokeLater {
        // invokeLater defers the scheduling out of the listener callback. The queue itself still
        // runs the sync on a pooled thread.
        getInstance(project).scheduleInitialProjectSync()
      }
    }

    override fun workspaceChanged(event: OCWorkspaceListener.OCWorkspaceEvent) {
      logger.info("Processing changed workspace")
      invokeLater {
        getInstance(project).scheduleProjectSync()
      }
    }

    override fun workspaceInitializationFinished(success: Boolean) {
      logger.info("Processing initialized workspace")
      invokeLater {
        getInstance(project).scheduleInitialProjectSync()
      }
    }

    /**
     * Called once per VFS batch. Unlike the other callbacks, it schedules directly instead of
     * through invokeLater.
     */
    override fun after(events: List<VFileEvent>) {
      if (!hasInterestingEvents(events))
        return

      logger.info("Processing VFS change")
      getInstance(project).scheduleProjectSync()
    }

    override fun rootsChanged(event: ModuleRootEvent) {
      logger.info("Processing project root change event")
      invokeLater {
        getInstance(project).scheduleProjectSync()
      }
    }

    /**
     * Returns true at the first interesting event in the batch; an unhandled event type ends the
     * scan with false. A content change on its own never triggers a sync.
     */
    private fun hasInterestingEvents(events: List<VFileEvent>): Boolean {
      for (event in events) {
        when (event) {
          is VFileCopyEvent,is VFileCreateEvent,is VFileMoveEvent, is VFileDeleteEvent -> {
            // A create, copy, move or delete whose file cannot be resolved counts as interesting.
            // Otherwise only directories and C++ files count.
            val file = event.file ?: return true
            if (file.isDirectory || file.fileType is CppFileType) return true
          }
          is VFilePropertyChangeEvent -> {
            val propertyChangeEvent = event
            // Only the renaming of a directory counts. Other property changes, including file
            // renames, let the scan go on.
            if (propertyChangeEvent.file.isDirectory && "name" == propertyChangeEvent.propertyName) return true
          }
          // Content change events match no branch, and the loop moves on to the next event.
          !is VFileContentChangeEvent -> {
            logger.info("Unhandled file change event $event")
            return false
          }
        }
      }
      return false
    }
  }

  /**
   * Maps compiler feature types to values and can extract compiler feature values
   */
  class RadCompilerFeaturesProvider(
    compilerFeatures: Map<OCCompilerFeatures.Type<*>, Any?>,
    private val msExtensions: Boolean,
    private val gnuExtensions: Boolean,
    private val isGnuCompatible: Boolean,
    private val languageStandard: OCLanguageStandard
  ) : OCCompilerFeaturesProvider {
    /**
     * A private sentinel object. No computed feature value can be identical to it, so it can stand
     * in for a cached null.
     */
    private val nullValue = Any()
    /**
     * A concurrent copy of the given map. It starts from the features the settings supplied and
     * gains computed entries on demand.
     */
    private val compilerFeatures = ConcurrentHashMap<OCCompilerFeatures.Type<*>, Any>(compilerFeatures)

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> getCompilerFeature(feature: OCCompilerFeatures.Type<T>): T? {
      // If no value is cached, it is computed with the general logic and cached, including null.
      // To distinguish a miss from a cached null, null is cached as nullValue, which is guaranteed to not
      // be equal to the values of Type corresponding to the key
      var result: Any? = compilerFeatures[feature]
      // A missing key and a cached null both read as null here. The second case holds the sentinel
      // instead, so null means that nothing is cached yet.
      if (result == null) {
        result = feature.compute(this)
        if (result == null) result = nullValue
        // If two threads compute the same feature at once, putIfAbsent keeps the first stored
        // value. Each thread still returns its own result.
        compilerFeatures.putIfAbsent(feature, result)
      }

      // Turns the sentinel back into null for the caller.
      return if (result === nullValue) null else result as T?
    }

    /**
     * The four getters below expose the flags and the standard computed in convertSettings through
     * the OCCompilerFeaturesProvider interface.
     */
    override fun areGNUExtensionsEnabled(): Boolean {
      return gnuExtensions
    }

    override fun isGNUCompatible(): Boolean{
      return isGnuCompatible
    }

    override fun areMSExtensionsEnabled(): Boolean {
      return msExtensions
    }

    override fun getLanguageStandard(): OCLanguageStandard {
      return languageStandard
    }
  }

  companion object {
    private val logger = Logger.getInstance(RadSyncProject::class.java)

    /**
     * Line prefixes that extractMacroDefinitions matches and parseDefine skips past. They are
     * compared case-sensitively.
     */
    const val DEFINE = "#define"

    const val UNDEF = "#undef"

    /**
     * Returns the single RadSyncProject instance of this project, so the Listener and callers
     * share one queue and one load flag.
     */
    fun getInstance(project: Project): RadSyncProject = project.service<RadSyncProject>()
  }
}
