/*
 * Builds and maintains the resolve configurations of Swift package targets: one configuration per
 * target, SDK and architecture, each holding per-language compiler settings and its file list.
 * Inside resolveProjectConfigurations, new configurations go into an in-memory set and the
 * import's project data node. Outside it, they are written into the external module of the stored
 * project data, which is then saved back. Updates find a target's configurations by id prefix and
 * apply a ModifiableModel block through the workspace. The companion builds and parses ids of the
 * form swiftpm-<package>###<target>###<sdk>###<arch> and creates the compiler configurations.
 */
package com.jetbrains.swift.swiftpm.execution

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataManagerImpl
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.apple.sdk.AppleSdkBase
import com.jetbrains.apple.sdk.AppleSdkManagerBase
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.external.system.model.ExternalLanguageConfiguration
import com.jetbrains.cidr.external.system.model.ExternalModule
import com.jetbrains.cidr.external.system.model.ExternalResolveConfiguration
import com.jetbrains.cidr.external.system.model.impl.ExternalFileConfigurationImpl
import com.jetbrains.cidr.external.system.model.impl.ExternalLanguageConfigurationImpl
import com.jetbrains.cidr.external.system.model.impl.ExternalResolveConfigurationImpl
import com.jetbrains.cidr.external.system.workspace.ExternalWorkspace
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.lang.compiler.SwiftCompiler
import com.jetbrains.swift.lang.compiler.SwiftCompilerKind
import com.jetbrains.swift.languageKind.SwiftLanguageKind
import com.jetbrains.swift.swiftpm.SwiftPackageManagerBundle
import com.jetbrains.swift.swiftpm.SwiftPackageManagerConstants
import com.jetbrains.swift.swiftpm.SwiftPackageManagerLog
import com.jetbrains.swift.swiftpm.SwiftPackageManagerTargetId
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.project.import_.SwiftPackageResolveConfigurationSdkFilter

import java.io.File

import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.NonNls

/*
 SwiftPackageManager resolve configuration ID structure:
 swiftpm-<package name>###<target name>###<sdk ID>###<architecture ID>
*/

class SwiftPackageManagerResolveConfigurationHelper(
  val project: Project
) {
  // Open configurations during initial project import
  private var initialConfigurations: MutableSet<ExternalResolveConfiguration>? = null

  // Open project data node during initial project import
  private var initialProjectData: DataNode<ProjectData>? = null

  /**
   * Looked up on each access, not cached, so it reflects the project's current workspace service.
   */
  private val workspace get() = SwiftPackageManagerWorkspace.getInstance(project)

  /**
   * Both fields are set only while block runs, so add calls made inside block land in the fresh
   * set. The finally resets them even if block throws, so later calls go to the stored project
   * data. A nested call from inside block would replace the set and clear both fields when it
   * returns.
   */
  fun resolveProjectConfigurations(projectData: DataNode<ProjectData>, block: () -> Unit): Collection<ExternalResolveConfiguration> {
    initialProjectData = projectData
    initialConfigurations = mutableSetOf()

    try {
      block()
      // Non-null here unless block itself called this method again and its finally cleared the
      // field.
      return initialConfigurations!!
    } finally {
      initialProjectData = null
      initialConfigurations = null
    }
  }

  // Configurations collected during initial import, or those of the external module
  val allConfigurations: Collection<ExternalResolveConfiguration>
    get() = initialConfigurations ?: workspace.findExternalModule()?.second?.resolveConfigurations ?: emptyList()

  /**
   * Example: for package P and target App, this matches "swiftpm-P###App###<sdk>###<arch>" but not
   * "swiftpm-P###AppTests###<sdk>###<arch>".
   */
  fun getConfigurations(targetId: SwiftPackageManagerTargetId) = allConfigurations.filter {
    // The prefix leaves out the SDK and architecture, so one target matches all of its per-SDK and
    // per-architecture configurations. The trailing "###" keeps a target whose name starts with
    // this one's name from matching.
    it.id.startsWith(configurationIdPrefixForAllSdksAndArchitectures(targetId) + "###")
  }

  // ====== Add configuration

  // During initial project import:
  // - initial configurations are set
  // - not null project data node

  // During project reload:
  // - initial configurations are null
  // - null project data node

  private fun findProjectInfoAndData(): Pair<ExternalProjectInfo?, DataNode<ProjectData>> {
    // During initial import there is no stored project info yet, so the node being imported is
    // used directly and the info half is null.
    initialProjectData?.let { return null to it }

    val projectDataManager = ProjectDataManager.getInstance()
    val externalProjectsData = projectDataManager.getExternalProjectsData(project, SwiftPackageManagerConstants.SYSTEM_ID)
    // Zero or several stored projects for this system give null, which the check below turns into
    // an IllegalStateException.
    val projectInfo = externalProjectsData.singleOrNull()
    checkNotNull(projectInfo) { "Failed to update external module – project not initialized" }
    // Throws if the stored info has no project structure.
    return projectInfo to projectInfo.externalProjectStructure!!
  }

  private fun updateExternalModule(block: (ExternalModule) -> Unit) {
    val (projectInfo, projectData) = findProjectInfoAndData()
    // Exactly one external module node must exist anywhere in the tree. With none or several, the
    // error is logged and block never runs.
    val extModule = ExternalSystemApiUtil
      .findAllRecursively(projectData, ExternalModule.OC_MODULE_KEY)
      .singleOrNull()
      ?.data as ExternalModule?
    if (extModule == null) {
      SwiftPackageManagerLog.LOG.error("Failed to update external module – not found")
      return
    }

    // block changes the module's data in place, so the change is already visible in the data node.
    block(extModule)

    // With stored info, the changed data is pushed back to the data manager. During initial import
    // the change exists only in the node being imported.
    if (projectInfo != null) {
      ProjectDataManagerImpl.getInstance().updateExternalProjectData(project, projectInfo)
    } else if (initialProjectData == null) {
      // Without project info, changes can only go to the initial project data
      throw IllegalStateException()
    }
  }

  private fun addConfiguration(configuration: ExternalResolveConfiguration) {
    // add returns false when the set already holds an equal configuration, and the elvis gives
    // false when no import is running. In both cases the configuration is added to the external
    // module instead.
    val addedInInit = initialConfigurations?.add(configuration) ?: false
    if (!addedInInit)
      // Relies on the module's collection being mutable; a read-only one would make this cast or
      // add fail.
      updateExternalModule { (it.resolveConfigurations as MutableCollection<ExternalResolveConfiguration>).add(configuration) }
  }

  /**
   * With addForAllSdks, every Swift SDK the filter accepts gets configurations; otherwise only the
   * host SDK does. With no build root or no host SDK, nothing is added and nothing is logged.
   */
  fun addSourceConfiguration(targetId: SwiftPackageManagerTargetId, sourceFiles: Set<VirtualFile>, addForAllSdks: Boolean) {
    val buildRoot = workspace.buildRoot ?: return
    val sourceFilesIO = VfsUtil.virtualToIoFiles(sourceFiles)
    if (addForAllSdks) {
      forEachSdkAndArchitecture { sdk, arch ->
        addConfiguration(targetId, sdk, arch, buildRoot, sourceFilesIO)
      }
    } else {
      val sdk = AppleSdkManagerBase.getInstance().hostSwiftPackageSdk ?: return
      val arches = getPossibleArchitectures(sdk)
      for (arch in arches) {
        addConfiguration(targetId, sdk, arch, buildRoot, sourceFilesIO)
      }
    }
  }

  private fun addConfiguration(targetId: SwiftPackageManagerTargetId, sdk: AppleSdkBase, arch: ArchitectureValue, buildWorkingDir: File, sourceFilesIO: List<File>) {
    // Each configuration carries Swift, C++ and C language settings. Source files that are neither
    // Swift nor a C-family type are dropped by newFileConfiguration.
    addConfiguration(ExternalResolveConfigurationImpl(
      /* id = */ configurationId(targetId, sdk, arch),
      /* name = */ targetId.targetName,
      /* cidrVariants = */ externalResolveConfigurationVariant(sdk, arch),
      /* buildWorkingDir = */ buildWorkingDir,
      /* includePaths = */ null,
      /* languageConfigurations = */ allSourceConfigurations(sdk, arch),
      /* fileConfigurations = */ sourceFilesIO.mapNotNull(::newFileConfiguration).toMutableSet()
    ))
  }

  /**
   * A single label made of the SDK display name and the architecture in brackets, the same form
   * for every kind of configuration.
   */
  private fun externalResolveConfigurationVariant(sdk: AppleSdkBase, arch: ArchitectureValue) =
    listOf("${sdk.displayName} [$arch]")

  private fun forEachSdkAndArchitecture(sdks: List<AppleSdkBase>, block: (AppleSdkBase, ArchitectureValue) -> Unit) {
    for (sdk in sdks) {
      // SDKs the filter rejects are skipped with all of their architectures.
      if (!SwiftPackageResolveConfigurationSdkFilter.shouldAddResolveConfigurationWithSdk(sdk, project)) continue
      for (arch in getPossibleArchitectures(sdk)) {
        block(sdk, arch)
      }
    }
  }

  private fun forEachSdkAndArchitecture(block: (AppleSdkBase, ArchitectureValue) -> Unit) {
    forEachSdkAndArchitecture(AppleSdkManagerBase.getInstance().swiftSdks, block)
  }

  /**
   * Manifest configurations use only the host SDK and only Swift settings. Their one file is the
   * manifest itself, marked as Swift.
   */
  fun addManifestConfiguration(@NlsSafe packageName: String, manifestFile: VirtualFile) {
    val buildRoot = workspace.buildRoot ?: return
    val targetId = SwiftPackageManagerTargetId.forManifest(packageName)
    val sdk = AppleSdkManagerBase.getInstance().hostSwiftPackageSdk ?: return
    for (arch in getPossibleArchitectures(sdk)) {
      addConfiguration(ExternalResolveConfigurationImpl(
        /* id = */ configurationId(targetId, sdk, arch),
        /* name = */ SwiftPackageManagerBundle.message("package.manifest", packageName),
        /* cidrVariants = */ externalResolveConfigurationVariant(sdk, arch),
        /* buildWorkingDir = */ buildRoot,
        /* includePaths = */ null,
        /* languageConfigurations = */ swiftConfigurations(sdk, arch),
        /* fileConfigurations = */ mutableSetOf(ExternalFileConfigurationImpl(VfsUtil.virtualToIoFile(manifestFile), SwiftLanguageKind, mutableListOf()))
      ))
    }
  }

  /**
   * System targets get C settings only, for every accepted SDK, and each file is marked C whatever
   * its extension.
   */
  fun addSystemConfiguration(targetId: SwiftPackageManagerTargetId, sourceFiles: Set<VirtualFile>) {
    val buildRoot = workspace.buildRoot ?: return
    forEachSdkAndArchitecture { sdk, arch ->
      addConfiguration(ExternalResolveConfigurationImpl(
        /* id = */ configurationId(targetId, sdk, arch),
        /* name = */ targetId.targetName,
        /* cidrVariants = */ externalResolveConfigurationVariant(sdk, arch),
        /* buildWorkingDir = */ buildRoot,
        /* includePaths = */ null,
        /* languageConfigurations = */ cConfigurations(sdk, arch),
        /* fileConfigurations = */ VfsUtil.virtualToIoFiles(sourceFiles).map { io ->
          ExternalFileConfigurationImpl(io, CLanguageKind.C, mutableListOf())
        }.toMutableSet()
      ))
    }
  }

  // ====== Update configuration

  data class ModifiableModel(
    private val configuration: ExternalResolveConfiguration,
    private val targetId: SwiftPackageManagerTargetId,
    private val innerModel: ExternalWorkspace.ExternalResolveConfigurationModifiableModel
  ) {
    /**
     * The file goes into both the workspace model and the configuration's own set so the two stay
     * in step. Files that are neither Swift nor C-family are logged and skipped.
     */
    fun addSourceFile(file: VirtualFile) {
      val fileConfiguration = newFileConfiguration(VfsUtil.virtualToIoFile(file))
      if (fileConfiguration == null) {
        SwiftPackageManagerLog.LOG.error("Failed to update resolve configuration – file configuration is null for $file")
        return
      }
      innerModel.addSource(file, fileConfiguration.languageKind)
      configuration.fileConfigurations.add(fileConfiguration)
    }

    /**
     * Removes from both places; the set match compares IO files, so a file not present leaves the
     * set unchanged.
     */
    fun removeSourceFile(file: VirtualFile) {
      innerModel.removeSource(file)
      val fileIO = VfsUtil.virtualToIoFile(file)
      configuration.fileConfigurations.removeIf { it.file == fileIO }
    }
  }

  /**
   * Each matching configuration is updated separately. Outside unit tests each update runs on a
   * pooled thread, so this returns before the changes are applied and the updates have no fixed
   * order. In tests they run synchronously, in list order.
   */
  fun updateSourceConfiguration(targetId: SwiftPackageManagerTargetId, block: ModifiableModel.() -> Unit) {
    val configurations = getConfigurations(targetId)
    if (configurations.isEmpty()) {
      SwiftPackageManagerLog.LOG.error("Failed to update resolve configuration – not found for $targetId")
      return
    }
    for (configuration in configurations) {
      if (ApplicationManager.getApplication().isUnitTestMode) {
        updateExternalModule(configuration, targetId, block)
      } else {
        ApplicationManager.getApplication().executeOnPooledThread(Runnable {
          updateExternalModule(configuration, targetId, block)
        })
      }
    }
  }

  /**
   * The workspace update runs inside updateExternalModule, so the project data is saved back after
   * block has changed the configuration.
   */
  private fun updateExternalModule(
    configuration: ExternalResolveConfiguration,
    targetId: SwiftPackageManagerTargetId,
    block: ModifiableModel.() -> Unit
  ) = updateExternalModule {
    workspace.updateResolveConfiguration(configuration) { innerModel ->
      ModifiableModel(configuration, targetId, innerModel).block()
    }
  }

  companion object {
    /* Device SDKs use arm64, all other SDKs use the host architecture */
    fun getPossibleArchitectures(sdk: AppleSdkBase): List<ArchitectureValue> {
      // Exactly one architecture per SDK, so each target gets one configuration per accepted SDK.
      return listOf(if (sdk.isDevice) ArchitectureValue.arm64 else ArchitectureValue.HOST_ARCH)
    }

    private const val CONFIGURATION_ID_PREFIX = "swiftpm-"
    /**
     * Example: package P and target T give "swiftpm-P###T".
     */
    private fun configurationIdPrefixForAllSdksAndArchitectures(targetId: SwiftPackageManagerTargetId): String =
      "$CONFIGURATION_ID_PREFIX${targetId.packageName}###${targetId.targetName}"

    @NonNls
    private fun configurationIdWithSdk(targetId: SwiftPackageManagerTargetId, sdk: AppleSdkBase, arch: ArchitectureValue): String =
      "${configurationIdPrefixForAllSdksAndArchitectures(targetId)}###${sdk.uniqueID}###${arch.id}"

    @JvmStatic
    fun configurationId(targetId: SwiftPackageManagerTargetId, sdk: AppleSdkBase, arch: ArchitectureValue) =
      configurationIdWithSdk(targetId, sdk, arch)

    /**
     * Example: "swiftpm-P###T###S###A" splits into P, T, S, A and gives package P, target T. A
     * name containing "###" yields more than four parts and so null. An id without the prefix is
     * still split, because removePrefix then changes nothing.
     */
    fun targetId(configurationId: String): SwiftPackageManagerTargetId? {
      val components = configurationId.removePrefix(CONFIGURATION_ID_PREFIX).split("###")
      if (components.size != 4) return null
      return SwiftPackageManagerTargetId(components[0], components[1])
    }

    /**
     * Same split as targetId; returns the third part, the SDK unique ID, or null unless there are
     * exactly four parts.
     */
    @JvmStatic
    fun sdkId(configurationId: String): String? {
      val components = configurationId.removePrefix(CONFIGURATION_ID_PREFIX).split("###")
      if (components.size != 4) return null
      return components[2]
    }

    /**
     * Same split as targetId; returns the fourth part, the architecture id, or null unless there
     * are exactly four parts.
     */
    @JvmStatic
    fun architectureId(configurationId: String): String? {
      val components = configurationId.removePrefix(CONFIGURATION_ID_PREFIX).split("###")
      if (components.size != 4) return null
      return components[3]
    }

    /**
     * The switch list is empty, since getCompilerSwitches returns right away for Swift.
     */
    private fun swiftConfigurations(sdk: AppleSdkBase, arch: ArchitectureValue): MutableSet<ExternalLanguageConfiguration> {
      return mutableSetOf(
        ExternalLanguageConfigurationImpl(
          languageKind = SwiftLanguageKind,
          compilerKind = SwiftCompilerKind,
          compilerExecutable = SwiftCompilerSettings.getInstance().swiftCompiler,
          compilerSwitches = getCompilerSwitches(SwiftLanguageKind, sdk, arch).getList(CidrCompilerSwitches.Format.RAW),
        )
      )
    }

    /**
     * C is compiled with clang, using the SDK sysroot and architecture switches.
     */
    private fun cConfigurations(sdk: AppleSdkBase, arch: ArchitectureValue): MutableSet<ExternalLanguageConfiguration> {
      return mutableSetOf(
        ExternalLanguageConfigurationImpl(
          languageKind = CLanguageKind.C,
          compilerKind = ClangCompilerKind,
          compilerExecutable = SwiftCompiler.clangCompiler,
          compilerSwitches = getCompilerSwitches(CLanguageKind.C, sdk, arch).getList(CidrCompilerSwitches.Format.RAW),
        )
      )
    }

    /**
     * Same as the C settings except for the language kind.
     */
    private fun cppConfigurations(sdk: AppleSdkBase, arch: ArchitectureValue): MutableSet<ExternalLanguageConfiguration> {
      return mutableSetOf(
        ExternalLanguageConfigurationImpl(
          languageKind = CLanguageKind.CPP,
          compilerKind = ClangCompilerKind,
          compilerExecutable = SwiftCompiler.clangCompiler,
          compilerSwitches = getCompilerSwitches(CLanguageKind.CPP, sdk, arch).getList(CidrCompilerSwitches.Format.RAW)
        )
      )
    }

    /**
     * Example: SDK home "/sdk" and arch id "arm64" give ["-isysroot", "/sdk", "-arch", "arm64"].
     * Without a home path only "-arch arm64" is added.
     */
    private fun getCompilerSwitches(lang: OCLanguageKind, sdk: AppleSdkBase, arch: ArchitectureValue): CidrCompilerSwitches {
      val switches = CidrSwitchBuilder()
      if (lang == SwiftLanguageKind) return switches.build()

      sdk.homePath?.let {
        switches.addSingleRaw("-isysroot").addSingleRaw(it)
      }
      switches.addAllRaw(listOf("-arch", arch.id))

      return switches.build()
    }

    /**
     * The union of the three single-element sets, giving Swift, C++ and C settings.
     */
    private fun allSourceConfigurations(sdk: AppleSdkBase, arch: ArchitectureValue) =
      (swiftConfigurations(sdk, arch) + cppConfigurations(sdk, arch) + cConfigurations(sdk, arch)).toMutableSet()

    /** Create [ExternalFileConfigurationImpl] for a Swift or Clang-flavored compilation unit, or `null` for other file types. */
    private fun newFileConfiguration(file: File): ExternalFileConfigurationImpl? {
      // The extension is taken without the dot, and the "swift" comparison is case-sensitive.
      val extension = file.extension
      return when {
        extension == "swift" -> ExternalFileConfigurationImpl(file, SwiftLanguageKind, mutableListOf())
        // The `!!` relies on the helper returning a language kind for every extension in its own
        // list.
        OCFileTypeHelpers.allExtensions().contains(extension) -> ExternalFileConfigurationImpl(file, OCFileTypeHelpers.getLanguageKind(file.name)!!, mutableListOf())
        else -> null
      }
    }

    /**
     * Returns the project-level service instance, so all callers in a project share one helper and
     * its import state.
     */
    fun getInstance(project: Project): SwiftPackageManagerResolveConfigurationHelper {
      return project.service()
    }
  }
}
