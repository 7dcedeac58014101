/*
 * Abstract base for a workspace that is linked to a project directory, may keep a separate content
 * root, and registers that root in the workspace model. Link and content-root state live in
 * volatile fields. The content root is stored only when it differs from the linked directory. load
 * and unload pass through synchronized markers that report to CidrWorkspaceManager.
 * changeContentRoot first applies a model copy built by prepareContentRootUrlUpdate, then either
 * asks OCRootsSynchronizer to resync or only runs beforeUpdateContentRoots. State carries the link
 * and content root to and from XML through loadBaseState.
 */
package com.jetbrains.cidr.project.workspace

import com.intellij.facet.FacetManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.toVirtualFileUrl
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.ExcludeUrlEntity
import com.intellij.platform.workspace.jps.entities.modifyContentRootEntity
import com.intellij.platform.workspace.jps.entities.modifyModuleEntity
import com.intellij.platform.workspace.jps.entities.modifySourceRootEntity
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.toBuilder
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.intellij.workspaceModel.ide.ProjectRootEntity
import com.intellij.workspaceModel.ide.modifyProjectRootEntity
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.project.workspace.model.OCEntitySource
import com.jetbrains.cidr.project.workspace.model.OCImportedEntitySource
import com.jetbrains.cidr.project.workspace.model.migrateCidrModuleEntitySource
import org.jdom.Element
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

abstract class CidrWorkspace protected constructor(val project: Project) {
  /**
   * The same instance as project, exposed as a Java field for subclasses.
   */
  @JvmField
  protected val myProject: Project = project
  
  /**
   * Null means unlinked; projectPath then falls back to the project base path.
   */
  @Volatile
  protected var projectPathOrNull: Path? = null
    private set

  /**
   * Stays false until the first loadBaseState or noStateLoaded call. loadBaseState passes it as
   * preserveContentRoot, so only later state loads keep the old directory as a content root.
   */
  @Volatile
  private var myBaseStateInitialized = false

  /**
   * Written through setContentRoot, which stores null when the root equals the linked directory,
   * but loadBaseState assigns it directly.
   */
  @JvmField
  @Volatile
  protected var myContentRoot: File? = null

  /**
   * Changed only inside the synchronized markInitialized and markUninitialized.
   */
  @Volatile
  var isInitialized: Boolean = false
    private set

  protected val myBusConnectionDisposable: Disposable = Disposer.newDisposable()

  companion object {
    private val LOG = Logger.getInstance(CidrWorkspace::class.java)
    
    @JvmStatic
    fun getInitializedWorkspaces(project: Project): List<CidrWorkspace> {
      val manager = CidrWorkspaceManager.getInstance(project)
      return manager.getInitializedWorkspaces()
    }

    // Builds a RootsInfo from the given roots as content roots and the configurations' sources,
    // header search roots and module search roots. The additional and generated files are appended
    // after those.
    @JvmStatic
    @JvmOverloads
    fun createRootsInfo(
      resolveConfigurations: List<OCResolveConfiguration>,
      roots: List<File>,
      additionalSourceFiles: List<File> = emptyList(),
      generatedSourceFiles: List<File> = emptyList(),
    ): OCRootsSynchronizer.RootsInfo {
      val rootsInfo = OCRootsSynchronizer.RootsInfo()
      rootsInfo.contentRoots.addAll(roots)
      for (resolveConfiguration in resolveConfigurations) {
        for (sourceUrl in resolveConfiguration.sourceUrls) {
          rootsInfo.sourceFiles.add(File(VfsUtilCore.urlToPath(sourceUrl)))
        }
        resolveConfiguration.allCompilerSettings.forEach { ocCompilerSettings ->
          rootsInfo.headersSearchRoots.addAll(ocCompilerSettings.headersSearchRoots.allRoots)
          // Each module search path contributes its parent directory, e.g.
          // /inc/foo/module.modulemap adds /inc/foo.
          rootsInfo.moduleSearchRoots.addAll(ocCompilerSettings.moduleSearchPaths.map { it.modulePath.parent.toFile() })
        }
      }
      rootsInfo.sourceFiles.addAll(additionalSourceFiles)
      rootsInfo.generatedSourceFiles.addAll(generatedSourceFiles)
      return rootsInfo
    }
  }

  /**
   * Disabled for default and light projects.
   */
  protected fun shouldLoadWorkspaceForProject(): Boolean {
    return !myProject.isDefault && !ProjectManagerImpl.isLight(myProject)
  }

  val isLinked: Boolean
    get() = projectPathOrNull != null

  /**
   * Returns `true` if this workspace is linked to a project or has a content root set.
   */
  fun wasLinkedBefore(): Boolean {
    return isLinked || myContentRoot != null
  }

  /**
   * Overwrites the link without touching myContentRoot; passing null has the same effect as
   * unlink.
   */
  protected fun linkWithProject(projectDir: Path?) {
    if (LOG.isTraceEnabled) LOG.trace("Linking with project $projectDir")
    projectPathOrNull = projectDir
  }

  protected fun unlink() {
    if (LOG.isTraceEnabled) LOG.trace("Unlinking from project $projectPathOrNull")
    projectPathOrNull = null
  }

  protected fun linkWithProject(projectDir: Path?, preserveContentRoot: Boolean) {
    if (preserveContentRoot) preserveContentRootIfNecessary(projectDir)
    linkWithProject(projectDir)
  }

  /**
   * Leaves things unchanged when old and new links are both null, or when already linked with a
   * content root set. Otherwise the current projectPath (the old link or the base-path fallback)
   * becomes the content root before relinking. Example: linked to /p/a with no root, relinking to
   * /p/b stores /p/a as the root. Relinking to /p/a again stores null.
   */
  private fun preserveContentRootIfNecessary(newProjectDir: Path?) {
    val projectDir = projectPathOrNull
    if (projectDir == null && newProjectDir == null ||
      projectDir != null && myContentRoot != null) {
      return
    }
    setContentRoot(newProjectDir, projectPath.toFile())
  }

  /**
   * Stores the root only when it differs from projectDir; with a null projectDir any non-null root
   * is kept. Example: projectDir /p with root /p stores null, while root /p/sub stores /p/sub.
   */
  protected fun setContentRoot(projectDir: Path?, newContentRoot: File?) {
    myContentRoot = if (newContentRoot != null && (
        projectDir == null || !FileUtil.pathsEqual(projectDir.toString(), newContentRoot.path)
      )) newContentRoot else null
  }

  abstract fun collectRootsInfo(contentRoot: File?): OCRootsSynchronizer.RootsInfo

  /**
   * Absolute paths are returned unchanged. Relative ones resolve against projectPath, e.g. build
   * becomes /p/build.
   */
  fun getProjectSubDir(subdir: Path): Path {
    if (subdir.isAbsolute()) return subdir
    return projectPath.resolve(subdir).toAbsolutePath()
  }

  /**
   * Thrown by projectPath when the workspace is unlinked and the project has no base path.
   */
  class NullFallbackProjectPathException(message: String?) : RuntimeException(message)

  private fun getFallbackProjectPath(): Path {
    val basePath = myProject.basePath ?: throw NullFallbackProjectPathException(
      "Project base path is null. default = ${myProject.isDefault}"
    )
    return Paths.get(basePath)
  }

  /**
   * Recomputed on every read, so it follows later link changes.
   */
  val projectPath: Path
    get() = (projectPathOrNull ?: getFallbackProjectPath()).toAbsolutePath()

  /**
   * The base implementation only marks the workspace initialized and returns the manager's answer.
   */
  protected open fun initializeAndStart(): Boolean {
    return markInitialized()
  }

  open fun load(projectOpening: Boolean): Boolean {
    // Short-circuits, so initializeAndStart runs only for a non-default, non-light, linked
    // project. Otherwise it returns false and leaves isInitialized as it was.
    return shouldLoadWorkspaceForProject() && isLinked && initializeAndStart()
  }

  @Synchronized
  private fun markInitialized(): Boolean {
    // Set before the manager is notified; the return value comes from the manager, not from the
    // flag.
    isInitialized = true
    return CidrWorkspaceManager.getInstance(myProject).markInitializing(this)
  }

  open fun unload(projectClosing: Boolean): Boolean {
    return markUninitialized()
  }

  @Synchronized
  private fun markUninitialized(): Boolean {
    // Makes repeated unloads no-ops that return true without notifying the manager again.
    if (!isInitialized) {
      return true
    }
    isInitialized = false
    return CidrWorkspaceManager.getInstance(myProject).markShutdown(this)
  }

  open fun collectExcludeRoots(contentRoot: File?): List<File> = emptyList()

  /**
   * Hook called before content roots are updated, e.g. from [changeContentRoot].
   *
   * @return the new effective content root
   */
  open fun beforeUpdateContentRoots(contentRoot: File?): File? {
    // When linked, the root goes through setContentRoot, so a root equal to the project directory
    // is stored and returned as null. When unlinked, the argument is returned unchanged and not
    // stored.
    var newContentRoot = contentRoot
    if (newContentRoot != null && isLinked) {
      setContentRoot(newContentRoot)
      newContentRoot = myContentRoot
    }
    return newContentRoot
  }

  open fun shouldEnableRootConfiguration(): Boolean {
    return isLinked
  }

  open fun isOCResolveConfigurationEntityEnabled(): Boolean = false

  /**
   * Calls [OCRootsSynchronizer.updateRootsBlocking] with [myContentRoot].
   */
  @RequiresWriteLock(generateAssertion = false)
  @ApiStatus.ScheduledForRemoval
  @Deprecated("Use suspend variant instead")
  fun updateContentRootsBlocking() {
    // Hands the synchronizer the currently stored root, which may be null, paired with this
    // workspace.
    val oldContentRoot = myContentRoot
    OCRootsSynchronizer.getInstance(myProject).updateRootsBlocking(mapOf(this to oldContentRoot))
  }

  /**
   * Calls [OCRootsSynchronizer.updateRoots] with [myContentRoot].
   */
  suspend fun updateContentRoots() {
    val oldContentRoot = myContentRoot
    OCRootsSynchronizer.getInstance(myProject).updateRoots(mapOf(this to oldContentRoot))
  }

  /**
   * Ensures a module exists for this workspace and a content root matching
   * [getEffectiveContentRoot] (or the project path) is registered, removing stale
   * imported content roots, then initializes the module facets.
   */
  @ApiStatus.Internal
  suspend fun ensureBridgeModuleAndContentRoot() {
    if (myProject.isDefault) return

    val synchronizer = OCRootsSynchronizer.getInstanceAsync(myProject)
    val module = synchronizer.getModuleOrCreateNew(listOf(this)) as ModuleBridge
    val workspaceModel = WorkspaceModel.getInstance(myProject)
    // Falls back to the project directory. If neither resolves, it returns before any model
    // change, facet init or event.
    val contentRootFile = getEffectiveContentRoot()
            ?: VfsUtil.findFile(projectPath, false)
            ?: return

    val urlManager = workspaceModel.getVirtualFileUrlManager()
    val contentRootUrl = contentRootFile.toVirtualFileUrl(urlManager)
    // Lets the filter below recognize content roots sitting at the project directory.
    val projectPathUrl = urlManager.storeAndGet(VfsUtil.pathToUrl(projectPath.toString()))

    workspaceModel.update("CIDR: ensure module content root") { storage ->
      val moduleEntity = storage.resolve(module.moduleEntityId) ?: return@update
      // Migration may modify the module entity, so it is resolved again afterwards.
      migrateCidrModuleEntitySource(storage, moduleEntity, myProject)
      val reloadedModuleEntity = storage.resolve(module.moduleEntityId) ?: return@update

      // Removes content roots other than the target that were imported here or sit at the project
      // path, but only when every source root is OCEntitySource and nothing is excluded. A root
      // with no source roots passes the all check. Roots carrying other sources or excludes stay.
      reloadedModuleEntity.contentRoots
              .filter { root ->
                root.url != contentRootUrl &&
                (root.entitySource == OCImportedEntitySource || root.url == projectPathUrl) &&
                root.sourceRoots.all { it.entitySource is OCEntitySource } &&
                root.excludedUrls.isEmpty()
              }
              .forEach(storage::removeEntity)

      val latestModuleEntity = storage.resolve(module.moduleEntityId) ?: return@update
      // Prevents a duplicate root when the target URL is already registered, so repeated calls add
      // it once.
      if (latestModuleEntity.contentRoots.any { it.url == contentRootUrl }) return@update
      storage.modifyModuleEntity(latestModuleEntity) {
        contentRoots += ContentRootEntity(
                contentRootUrl, emptyList(), OCImportedEntitySource
        )
      }
    }

    // Facets are initialized on the EDT under a write action after the model update completes.
    edtWriteAction {
      FacetManager.getInstance(module).allFacets.forEach { it.initFacet() }
    }

    // Published even when the update lambda returned early, because those returns only leave the
    // lambda.
    myProject.getMessageBus().syncPublisher(OCRootsSynchronizerListener.TOPIC).afterRootsUpdated(this)
  }

  /**
   * Calls [OCRootsSynchronizer.updateRootsBlocking] if resolve configuration entity isn't enabled.
   */
  @RequiresWriteLock(generateAssertion = false)
  @ApiStatus.ScheduledForRemoval
  @Deprecated("Use suspend variant instead")
  fun changeContentRootBlocking(contentRoot: VirtualFile) {
    val builder = prepareContentRootUrlUpdate(contentRoot)
    if (null != builder) {
      WorkspaceModel.getInstance(myProject).updateProjectModel("CIDR: update content root URL") { it.applyChangesFrom(builder) }
    }
    val contentRootFile = VfsUtilCore.virtualToIoFile(contentRoot)
    // When the resolve-configuration entity is enabled, only the stored root is updated and the
    // synchronizer is not called.
    if (!this.isOCResolveConfigurationEntityEnabled()) {
      OCRootsSynchronizer.getInstance(myProject).updateRootsBlocking(mapOf(this to contentRootFile))
    }
    else {
      beforeUpdateContentRoots(contentRootFile)
    }
  }

  /**
   * Calls [OCRootsSynchronizer.updateRoots] if resolve configuration entity isn't enabled.
   */
  suspend fun changeContentRoot(contentRoot: VirtualFile) {
    // Applies the URL rewrite before roots are resynced, so the synchronizer sees the entity under
    // its new URL.
    val builder = prepareContentRootUrlUpdate(contentRoot)
    if (null != builder) {
      WorkspaceModel.getInstance(myProject).update("CIDR: update content root URL") { it.applyChangesFrom(builder) }
    }
    val contentRootFile = VfsUtilCore.virtualToIoFile(contentRoot)
    if (this.isOCResolveConfigurationEntityEnabled()) {
      beforeUpdateContentRoots(contentRootFile)
    }
    else {
      OCRootsSynchronizer.getInstance(myProject).updateRoots(mapOf(this to contentRootFile))
    }
  }

  /**
   * Returns a copy of the current snapshot with the old content root URL replaced by the new one.
   * It returns null, with a log entry, when there is no module, no previous root, no module
   * entity, or no content root at the old URL.
   */
  private fun prepareContentRootUrlUpdate(newContentRoot: VirtualFile): MutableEntityStorage? {
    val rootsSynchronizer: OCRootsSynchronizer = OCRootsSynchronizer.getInstance(myProject)
    val module = rootsSynchronizer.getModuleIfExists() as? ModuleBridge
    if (null == module) {
      LOG.info("Cannot update content root URL: no module exists yet")
      return null
    }

    // The old root is the stored content root, else the linked directory; the base-path fallback
    // is not used.
    val oldContentRoot = myContentRoot?.path ?: projectPathOrNull?.toString()
    if (null == oldContentRoot) {
      LOG.info("Cannot update content root URL: no previous content root")
      return null
    }

    val model = WorkspaceModel.getInstance(myProject)
    val queue = model.getVirtualFileUrlManager()
    val oldUrl = queue.storeAndGet(VfsUtil.pathToUrl(oldContentRoot))
    val newUrl = newContentRoot.toVirtualFileUrl(queue)

    val snapshot = model.getCurrentSnapshot()
    val moduleEntity = snapshot.resolve(module.moduleEntityId)
    if (null == moduleEntity) {
      LOG.warn("Cannot update content root URL: module entity not found for ${module.name}")
      return null
    }

    val contentRootEntity = moduleEntity.contentRoots.find { it.url == oldUrl }
    if (null == contentRootEntity) {
      LOG.warn("Cannot update content root URL: no content root with URL ${oldUrl} among ${moduleEntity.contentRoots.map { it.url }}")
      return null
    }

    // Edits go to a copy; nothing changes until the caller applies the builder.
    val builder = snapshot.toBuilder()

    // If a content root already exists at newUrl, move the old root's source roots and
    // excluded URLs into it and drop the old root instead of creating a duplicate URL.
    val existingAtNewUrl = moduleEntity.contentRoots.find { it.url == newUrl }
    if (existingAtNewUrl != null) {
      builder.modifyContentRootEntity(existingAtNewUrl) {
        // Copied with toList first because reparenting source roots changes the old root's own
        // list during the loop.
        for (sourceRoot in contentRootEntity.sourceRoots.toList()) {
          builder.modifySourceRootEntity(sourceRoot) {
            // Source roots are reparented before the old root is removed below, so they are not
            // removed along with it.
            contentRoot = this@modifyContentRootEntity
          }
        }
        // Excludes are recreated as new entities with the same URL and source under the surviving
        // root.
        excludedUrls += contentRootEntity.excludedUrls.map { excludeUrl ->
          ExcludeUrlEntity(excludeUrl.url, excludeUrl.entitySource)
        }
      }
      builder.removeEntity(contentRootEntity)
    }
    else {
      // No root exists at the new URL, so the existing entity is renamed in place and keeps its
      // children.
      builder.modifyContentRootEntity(contentRootEntity) { this.url = newUrl }
    }

    // Project root entities pointing at the old URL are retargeted too; they are materialized
    // first because the loop modifies the builder.
    val projectRootEntities = builder.entities(ProjectRootEntity::class.java).toList()
    for (projectRootEntity in projectRootEntities) {
      if (projectRootEntity.root == oldUrl) {
        builder.modifyProjectRootEntity(projectRootEntity) {
          this.root = newUrl
        }
      }
    }
    return builder
  }

  /**
   * Returns the workspace content root, or `null` if it wasn't set.
   */
  open fun getEffectiveContentRoot(): VirtualFile? {
    // Null when no root is stored or the local file system has no file at that path.
    return myContentRoot?.let { StandardFileSystems.local().findFileByPath(it.absolutePath) }
  }

  fun getModule(): Module? = OCRootsSynchronizer.getInstance(myProject).getModuleIfExists()

  fun getContentRoot(): File? = myContentRoot

  /**
   * Compares against the current link, so a root equal to the linked directory is stored as null.
   */
  protected fun setContentRoot(newContentRoot: File?) {
    setContentRoot(projectPathOrNull, newContentRoot)
  }

  fun getBaseState(): State {
    // A new snapshot on every call; editing it does not change this workspace.
    return State(projectPathOrNull?.toFile(), myContentRoot)
  }

  open fun getClientKey(): String? = null

  /**
   * Return the ID of external system workspace entity is associated with.
   */
  @ApiStatus.Experimental
  open fun getExternalSystemId(): String? = null

  /**
   * Serialized as a state element with an optional PROJECT_DIR attribute and an optional
   * contentRoot child with a DIR attribute; null fields are omitted.
   */
  class State(
    var myProjectDir: File? = null,
    var myContentRoot: File? = null
  ) {
    fun createElement(): Element = Companion.createStateElement(this)

    /**
     * A missing attribute or child yields null for that field, replacing any earlier value.
     */
    fun loadElement(element: Element) {
      val projectDirString = element.getAttributeValue("PROJECT_DIR")
      myProjectDir = projectDirString?.let(::File)
      val contentRootElement = element.getChild("contentRoot")
      val contentRootDirString = contentRootElement?.getAttributeValue("DIR")
      myContentRoot = contentRootDirString?.let(::File)
    }

    companion object {
      @TestOnly
      fun createStateElement(projectDir: Path?, contentRoot: File?): Element {
        return createStateElement(State(projectDir?.toFile(), contentRoot))
      }

      fun createStateElement(state: State): Element {
        return Element("state").apply {
          // Paths are written with forward slashes, e.g. C:\p becomes C:/p.
          state.myProjectDir?.let { setAttribute("PROJECT_DIR", FileUtil.toSystemIndependentName(it.path)) }
          state.myContentRoot?.let {
            addContent(Element("contentRoot").setAttribute("DIR", FileUtil.toSystemIndependentName(it.path)))
          }
        }
      }

      @JvmStatic
      fun loadStateElement(element: Element): State {
        val state = State()
        state.loadElement(element)
        return state
      }
    }
  }

  /**
   * Counts as a first load, so any later loadBaseState preserves the content root when relinking.
   */
  open fun noStateLoaded() {
    myBaseStateInitialized = true
  }

  fun loadBaseState(state: State) {
    val projectDir = state.myProjectDir?.toPath()
    // Assigned before relinking, so preserveContentRootIfNecessary sees the loaded root. Example:
    // a loaded root of /p/a with a link already set returns early there and keeps /p/a.
    myContentRoot = state.myContentRoot
    linkWithProject(projectDir, myBaseStateInitialized)
    myBaseStateInitialized = true
  }
}
