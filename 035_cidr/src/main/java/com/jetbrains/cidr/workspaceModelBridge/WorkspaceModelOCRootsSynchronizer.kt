/*
 * Synchronizes the project's C/C++ roots into the workspace model when the legacy bridge is
 * enabled, and defers to the superclass otherwise. applyRoots finds or creates the target module
 * and copies the current entity storage into a builder. It then lets WorkspaceModelRootsBuilder
 * rebuild the module's content roots, source roots and one module library from the registerRoots
 * callbacks. The stored entities are replaced only if dependencies, source roots or content roots
 * differ. The builder wipes the old roots in its constructor, so it must be created before
 * registerRoots runs, and each callback carries its progress in a WorkspaceModelRootsBuilderState.
 */
package com.jetbrains.cidr.workspaceModelBridge

import com.intellij.facet.FacetManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.roots.impl.storage.ClasspathStorage
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.project.stateStore
import com.intellij.util.text.UniqueNameGenerator
import com.intellij.workspaceModel.ide.JpsFileEntitySource
import com.intellij.workspaceModel.ide.JpsProjectConfigLocation
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.ide.append
import com.intellij.workspaceModel.ide.getConfigLocation
import com.intellij.workspaceModel.ide.getInstance
import com.intellij.workspaceModel.ide.impl.legacyBridge.LegacyBridgeProjectLifecycleListener
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import com.intellij.workspaceModel.storage.WorkspaceEntityStorageBuilder
import com.intellij.workspaceModel.storage.bridgeEntities.ContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryEntity
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryRoot
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryRootTypeId
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryTableId
import com.intellij.workspaceModel.storage.bridgeEntities.ModifiableContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModifiableLibraryEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModifiableModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleDependencyItem
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleId
import com.intellij.workspaceModel.storage.bridgeEntities.SourceRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addContentRootEntityWithCustomEntitySource
import com.intellij.workspaceModel.storage.bridgeEntities.addJavaSourceRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addLibraryEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.addSourceRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.equalsAsOrderEntry
import com.intellij.workspaceModel.storage.bridgeEntities.getModuleLibraries
import com.intellij.workspaceModel.storage.url.VirtualFileUrlManager
import com.jetbrains.cidr.project.CidrRootConfiguration
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer

class WorkspaceModelOCRootsSynchronizer(private val project: Project) :
  OCRootsSynchronizer(project) {

  private val virtualFileManager = VirtualFileUrlManager.getInstance(project)

  /**
   * A getter, so the bridge switch is re-read on every call rather than fixed at construction.
   */
  private val enabled get() = LegacyBridgeProjectLifecycleListener.enabled(project)

  override fun applyRoots(
    forceRootChangesEvents: Boolean,
    enableRootConfiguration: Boolean,
  ) {
    if (enabled) {
      val workspaceModel = WorkspaceModel.getInstance(project)
      // The cast gives access to moduleEntityId, which locates the module's entity in the storage.
      val moduleBridge = getModuleOrCreateNew() as ModuleBridge
      // The !! throws if the module has no entity in the current storage.
      val moduleEntity = workspaceModel.entityStorage.current.resolve(moduleBridge.moduleEntityId)!!

      // All edits go to a copy, so nothing in the live model changes until replaceBySource runs.
      val newStorage = WorkspaceEntityStorageBuilder.from(workspaceModel.entityStorage.current)
      // Constructing the builder already removes the old libraries and content roots and adds an
      // empty library, before any callback runs.
      val builder = WorkspaceModelRootsBuilder(moduleEntity, newStorage, virtualFileManager)
      registerRoots(builder, null)

      if (isChanged(moduleBridge.moduleEntityId, workspaceModel.entityStorage.current, newStorage)) {
        workspaceModel.updateProjectModel {
          // The predicate uses the module's source as read from the old storage, before the
          // builder changed it, so the module and its custom iml data are replaced along with
          // every OC-sourced entity.
          it.replaceBySource(
            { entitySource -> entitySource is OCEntitySource || entitySource == moduleEntity.entitySource },
          newStorage)
        }
      } else if (forceRootChangesEvents) {
        // Nothing changed but the caller still wants listeners notified, so an empty roots change
        // is fired.
        ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true)
      }
      if (enableRootConfiguration) {
        // The module exists by this point, so this call only looks it up again.
        CidrRootConfiguration.setEnabledFor(getModuleOrCreateNew(), true)
      }
      // Facets are initialised on every call, whether or not the roots changed.
      val facetManager = FacetManager.getInstance(moduleBridge)
      facetManager.allFacets.forEach { it.initFacet() }
    }
    else {
      super.applyRoots(forceRootChangesEvents, enableRootConfiguration)
    }
  }

  /**
   * Returns true when the module is missing from either storage. Otherwise it compares
   * dependencies, then source roots, then content roots, stopping at the first difference. Every
   * comparison is positional, so the same roots in a new order count as a change.
   */
  private fun isChanged(moduleEntityId: ModuleId,
                        left: WorkspaceEntityStorage,
                        right: WorkspaceEntityStorage): Boolean {
    val moduleBefore = left.resolve(moduleEntityId) ?: return true
    val moduleAfter = right.resolve(moduleEntityId) ?: return true

    val dependenciesBefore = moduleBefore.dependencies
    val dependenciesAfter = moduleAfter.dependencies
    // Dependencies are compared with both storages because order-entry equality may need to
    // resolve references on each side.
    return if (listsEquals(dependenciesBefore, dependenciesAfter) { l, r -> l.equalsAsOrderEntry(r, left, right) }) {
      val sourceRootsBefore = moduleBefore.sourceRoots.toList()
      val sourceRootsAfter = moduleAfter.sourceRoots.toList()
      if (listsEquals(sourceRootsBefore, sourceRootsAfter, SourceRootEntity::equalsAsOrderEntry)) {
        val contentRootsBefore = moduleBefore.contentRoots.toList()
        val contentRootsAfter = moduleAfter.contentRoots.toList()
        !listsEquals(contentRootsBefore, contentRootsAfter, ContentRootEntity::equalsAsOrderEntry)
      } else true
    } else true
  }

  /**
   * Compares element by element at the same index: a size mismatch gives false, and two empty
   * lists are equal.
   */
  private fun <T : Any> listsEquals(left: List<T>, right: List<T>, areEquals: (left: T, right: T) -> Boolean): Boolean {
    if (left.size != right.size) return false
    for (i in left.indices) {
      if (!areEquals(left[i], right[i])) return false
    }
    return true
  }

  override fun fillRootModel(model: ModifiableRootModel) {
    if (enabled) {
      TODO()
    }
    else {
      super.fillRootModel(model)
    }
  }

  /**
   * Picks the first module entity whose source is an OCEntitySource and looks the module up by
   * that entity's name. The superclass result is used if no such entity or module is found.
   */
  override fun getModuleIfExists(): Module? {
    return if (enabled) {
      val entity = WorkspaceModel.getInstance(project).entityStorage.current.entities(ModuleEntity::class.java).firstOrNull { it.entitySource is OCEntitySource }
      entity?.let { ModuleManager.getInstance(project).findModuleByName(it.name) } ?: super.getModuleIfExists()
    }
    else {
      super.getModuleIfExists()
    }
  }

  override fun getModuleOrCreateNew(): Module {
    if (enabled) {
      var module = getModuleIfExists()

      if (module == null) {
        // The name starts from the project name and is made unique by rejecting any name an
        // existing module already has.
        val moduleName = UniqueNameGenerator.generateUniqueName(
          project.stateStore.projectName,
          Condition { ModuleManager.getInstance(project).findModuleByName(it) == null })
        WorkspaceModel.getInstance(project).updateProjectModel {
          val configLocation = getConfigLocation(project)!!
          // A directory-based project keeps the iml under its .idea directory, while a file-based
          // one keeps it beside the ipr file.
          val imlFileDir = when (configLocation) {
            is JpsProjectConfigLocation.DirectoryBased -> {
              val ideaDirectoryName = ".idea"
              configLocation.projectDir.append(ideaDirectoryName, VirtualFileUrlManager.getInstance(project))
            }
            is JpsProjectConfigLocation.FileBased -> {
              configLocation.iprFileParent
            }
          }
          val source = OCImportedModuleEntitySource(JpsFileEntitySource.FileInDirectory(imlFileDir, configLocation))
          // The new module depends only on its own sources and uses the default module type.
          it.addModuleEntity(moduleName, listOf(ModuleDependencyItem.ModuleSourceDependency), source, ModuleTypeManager.getInstance().defaultModuleType.id)
        }
        // The module is looked up again after the update; if it still cannot be found, an error
        // listing the current modules is thrown.
        module = getModuleIfExists() ?: error(
          "Cannot find module to synchronize roots, modules = " + ModuleManager.getInstance(project).modules)
        ClasspathStorage.setStorageType(ModuleRootManager.getInstance(module), "CIDR")
      }
      return module
    }
    else {
      return super.getModuleOrCreateNew()
    }
  }

  /**
   * Writes the synchronized roots into a storage builder; library roots go to the module library "Header Search Paths".
   */
  internal class WorkspaceModelRootsBuilder(private var moduleEntity: ModuleEntity,
                                            private val builder: WorkspaceEntityStorageBuilder,
                                            private val virtualFileManager: VirtualFileUrlManager) :
    RootsBuilder<WorkspaceModelRootsBuilder.WorkspaceModelRootsBuilderState> {

    /**
     * Reassigned after every modifyEntity call, which returns the updated entity that later edits
     * must start from.
     */
    private var moduleLibraryEntity: LibraryEntity

    init {
      // Runs first, so the library added below is not removed together with the old module
      // libraries.
      clean()
      val oldModuleSource = moduleEntity.entitySource
      // JPS file sources are kept as they are, and dummy module sources are unwrapped to their
      // inner source. Any other source gives null, and then the module keeps its current source.
      val imlSource = when (oldModuleSource) {
        is JpsFileEntitySource -> oldModuleSource
        is OCEntityDummyModuleSource -> oldModuleSource.internalSource
        else -> null
      }
      if (imlSource != null) {
        val newModuleSource = OCImportedModuleEntitySource(imlSource)
        builder.changeSource(moduleEntity, newModuleSource)
        // The custom iml data gets the same source, so both are handled alike by source-based
        // replacement.
        moduleEntity.customImlData?.let { customImlData -> builder.changeSource(customImlData, newModuleSource) }
      }
      moduleLibraryEntity = builder.addLibraryEntity("Header Search Paths",
                                                     LibraryTableId.ModuleLibraryTableId(moduleEntity.persistentId()),
                                                     emptyList(),
                                                     emptyList(), OCImportedEntitySource)
      // The new library is attached as a non-exported COMPILE dependency.
      moduleEntity = builder.modifyEntity(ModifiableModuleEntity::class.java, moduleEntity) {
        dependencies += ModuleDependencyItem.Exportable.LibraryDependency(moduleLibraryEntity.persistentId(), false, ModuleDependencyItem.DependencyScope.COMPILE)
      }
    }

    /**
     * The library and content-root sequences are copied with toList before removal, so entities
     * are not removed while they are being iterated. The first SDK dependency, or null if there is
     * none, goes to cleanJdkDependency.
     */
    private fun clean() {
      moduleEntity.getModuleLibraries(builder).toList().forEach { it ->
        builder.removeEntity(it)
      }
      val jdkItem = moduleEntity.dependencies.firstOrNull { it is ModuleDependencyItem.InheritedSdkDependency
                                                            || it is ModuleDependencyItem.SdkDependency }
      moduleEntity = builder.modifyEntity(ModifiableModuleEntity::class.java, moduleEntity) {
        cleanJdkDependency(jdkItem)
      }
      moduleEntity.contentRoots.toList().forEach { contentRoot ->
        builder.removeEntity(contentRoot)
      }
    }

    override fun createEmptyState(): WorkspaceModelRootsBuilderState {
      return WorkspaceModelRootsBuilderState()
    }

    /**
     * Only one content root is allowed per state; a second call on the same state fails the
     * assertion when assertions are enabled.
     */
    override fun addContentRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      assert(state.contentEntry == null)
      state.contentEntry = builder.addContentRootEntityWithCustomEntitySource(
        virtualFileManager.fromUrl(url), emptyList(), emptyList(),
        moduleEntity, OCImportedEntitySource
      )
    }

    /**
     * Creates a content root at this URL if the state has none. A new source root is added only
     * when the state has none yet or the generated flag differs from the previous one. For
     * example, a generated folder after a plain one gets its own root.
     */
    override fun addSourceFolder(state: WorkspaceModelRootsBuilderState, url: String, isGenerated: Boolean) {
      if (state.contentEntry == null) {
        addContentRoot(state, url)
      }
      if (state.sourceFolder == null || state.isGeneratedSources != isGenerated) {
        state.sourceFolder = builder.addSourceRootEntity(
          state.contentEntry!!, virtualFileManager.fromUrl(url),
          false, "java-source", OCImportedEntitySource
        ).also {
          // Java source-root properties are attached with an empty package prefix.
          builder.addJavaSourceRootEntity(it, isGenerated, "")
        }
        state.isGeneratedSources = isGenerated
      }
      // A source folder reached while at a library root is excluded from the library, which ends
      // that library root.
      if (state.isLibraryRoot()) {
        addLibraryExcludedRoot(state, url)
        state.atLibraryRoot = false
      }
    }

    override fun addSourceExcludedRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      assert(state.contentEntry != null)
      // The content root is found again in the builder by URL, taking the first match; the !!
      // throws if none has that URL.
      builder
        .entities(ContentRootEntity::class.java)
        .find { it.url == state.contentEntry!!.url }!!
        .let {
          builder.modifyEntity(ModifiableContentRootEntity::class.java, it) { this.excludedUrls += virtualFileManager.fromUrl(url) }
        }
    }

    override fun addLibraryRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      // Repeated library roots within one state are ignored until the flag is cleared.
      if (state.atLibraryRoot) return

      moduleLibraryEntity = builder.modifyEntity(ModifiableLibraryEntity::class.java, moduleLibraryEntity) {
        // Each URL is added twice, once as a compiled root and once as a sources root.
        roots = roots + LibraryRoot(virtualFileManager.fromUrl(url), LibraryRootTypeId.COMPILED) +
                LibraryRoot(virtualFileManager.fromUrl(url), LibraryRootTypeId.SOURCES)
      }

      state.atLibraryRoot = true
      // Clearing the source folder makes the next addSourceFolder create a fresh source root.
      state.sourceFolder = null
      state.isGeneratedSources = false
    }

    /**
     * Requires an active library root; after the exclusion, a new addLibraryRoot is accepted
     * again.
     */
    override fun addLibraryExcludedRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      assert(state.isLibraryRoot())
      moduleLibraryEntity = builder.modifyEntity(ModifiableLibraryEntity::class.java, moduleLibraryEntity) {
        excludedRoots = this.excludedRoots + virtualFileManager.fromUrl(url)
      }
      state.atLibraryRoot = false
    }

    /**
     * Mutable cursor passed through the root callbacks. It records the current content root, the
     * current source root and the library-root and explicit-root flags.
     */
    class WorkspaceModelRootsBuilderState() : RootsBuilderState {
      var contentEntry: ContentRootEntity? = null
      var sourceFolder: SourceRootEntity? = null
      var atLibraryRoot = false
      var atExplicitRoot = false
      var allowLibraryRoot = false
      var isGeneratedSources = false

      override fun isExplicitRoot(): Boolean {
        return atExplicitRoot
      }

      override fun setExplicitRoot(value: Boolean) {
        atExplicitRoot = value
      }

      override fun setAllowLibraryRootInContent(value: Boolean) {
        allowLibraryRoot = value
      }

      override fun isInContentRoot(): Boolean {
        return contentEntry != null
      }

      override fun isLibraryRoot(): Boolean {
        return atLibraryRoot
      }

      override fun allowLibraryRoot(): Boolean {
        // Library roots are allowed outside any content root, or inside one only when that has
        // been enabled explicitly.
        return allowLibraryRoot || contentEntry == null
      }

      /**
       * Shallow copy: both states share the same entity references, and only the fields themselves
       * are independent.
       */
      override fun copy(): WorkspaceModelRootsBuilderState {
        val copy = WorkspaceModelRootsBuilderState()
        copy.contentEntry = contentEntry
        copy.sourceFolder = sourceFolder
        copy.atLibraryRoot = atLibraryRoot
        copy.atExplicitRoot = atExplicitRoot
        copy.allowLibraryRoot = allowLibraryRoot
        copy.isGeneratedSources = isGeneratedSources
        return copy
      }
    }
  }
}
