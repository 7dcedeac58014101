/*
 * Builds the OC sync roots as workspace-model entities when the legacy bridge is enabled, and
 * otherwise defers each call to the superclass. In bridge mode, applyRoots fills a fresh storage
 * builder through WorkspaceModelRootsBuilder, whose callbacks registerRoots drives with one state
 * object per level. The result then replaces every entity tagged OCEntitySource in the project
 * model. The builder owns one module entity named ModuleName and one module-level library that the
 * module depends on. Content, source and excluded roots attach to the module, while library roots
 * and their exclusions attach to that library.
 */
package com.jetbrains.cidr.workspaceModel

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.OrderRootType
import com.intellij.workspace.api.ContentRootEntity
import com.intellij.workspace.api.LibraryRoot
import com.intellij.workspace.api.LibraryRootTypeId
import com.intellij.workspace.api.LibraryTableId
import com.intellij.workspace.api.ModifiableContentRootEntity
import com.intellij.workspace.api.ModifiableLibraryEntity
import com.intellij.workspace.api.ModifiableModuleEntity
import com.intellij.workspace.api.ModuleDependencyItem
import com.intellij.workspace.api.ModuleEntity
import com.intellij.workspace.api.SourceRootEntity
import com.intellij.workspace.api.TypedEntityStorageBuilder
import com.intellij.workspace.api.VirtualFileUrlManager
import com.intellij.workspace.api.addContentRootEntity
import com.intellij.workspace.api.addLibraryEntity
import com.intellij.workspace.api.addModuleEntity
import com.intellij.workspace.api.addSourceRootEntity
import com.intellij.workspace.ide.WorkspaceModel
import com.intellij.workspace.legacyBridge.intellij.LegacyBridgeProjectLifecycleListener
import com.jetbrains.cidr.project.CidrRootConfiguration
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer

class WorkspaceModelOCRootsSynchronizer(private val project: Project) : OCRootsSynchronizer(project) {
  companion object {
    private const val ModuleName = "OCSyncModule"
  }

  /**
   * Evaluated on every access, so a change of bridge mode takes effect on the next call instead of
   * being fixed at construction.
   */
  private val enabled get() = LegacyBridgeProjectLifecycleListener.enabled(project)

  override fun applyRoots(forceRootChangesEvents: Boolean, enableRootConfiguration: Boolean) {
    if (enabled) {
      // A new builder each call holds only this synchronizer's entities, so replaceBySource swaps
      // the whole previous set and drops roots that are no longer registered.
      val builder = TypedEntityStorageBuilder.create()
      val rootsBuilder = WorkspaceModelRootsBuilder(builder)
      registerRoots(rootsBuilder, null)
      // Replace only the entities owned by this synchronizer
      WorkspaceModel.getInstance(project).updateProjectModel {
        it.replaceBySource({ it is OCEntitySource }, builder)
      }
      if (enableRootConfiguration) {
        // Runs after the model update so the module exists, because in bridge mode
        // getModuleOrCreateNew throws instead of creating it.
        CidrRootConfiguration.setEnabledFor(moduleOrCreateNew, true)
      }
    }
    else {
      super.applyRoots(forceRootChangesEvents, enableRootConfiguration)
    }
  }

  override fun fillRootModel(model: ModifiableRootModel) {
    if (enabled) {
      TODO()
    }
    else {
      super.fillRootModel(model)
    }
  }

  override fun getModuleIfExists(): Module? {
    if (enabled) {
      // Matches by name only and yields null until applyRoots has put the module into the model.
      return ModuleManager.getInstance(myProject).modules.find { it.name == ModuleName }
    }
    else {
      return super.getModuleIfExists()
    }
  }

  override fun getModuleOrCreateNew(): Module {
    if (enabled) {
      // In this mode a missing module is an error, never created here.
      return moduleIfExists ?: error("Module $ModuleName does not exist.")
    }
    else {
      return super.getModuleOrCreateNew()
    }
  }

  private class WorkspaceModelRootsBuilder(private val builder: TypedEntityStorageBuilder) : RootsBuilder<WorkspaceModelRootsBuilderState> {
    /**
     * Created in the constructor, so each instance adds exactly one module entity, and every later
     * entity references it.
     */
    val moduleEntity: ModuleEntity = builder.addModuleEntity(ModuleName, emptyList(), OCEntitySource)
    /**
     * The library lives in the module's own library table, keyed by the module's persistent id.
     */
    private val moduleLibraryEntity = builder.addLibraryEntity(
      name = "Header Search Paths",
      roots = emptyList(),
      excludedRoots = emptyList(),
      tableId = LibraryTableId.ModuleLibraryTableId(moduleEntity.persistentId()),
      source = OCEntitySource
    )

    init {
      // Set after both entities exist, since the library's table id needs the module id and the
      // dependency needs the library id; it replaces the empty list with one COMPILE dependency.
      builder.modifyEntity(ModifiableModuleEntity::class.java, moduleEntity) {
        this.dependencies = listOf(ModuleDependencyItem.Exportable.LibraryDependency(moduleLibraryEntity.persistentId(), false, ModuleDependencyItem.DependencyScope.COMPILE))
      }
    }

    override fun createEmptyState(): WorkspaceModelRootsBuilderState {
      return WorkspaceModelRootsBuilderState()
    }

    override fun addContentRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      // One content root per state. The assert only fires with assertions enabled.
      assert(state.contentEntry == null)
      state.contentEntry = builder.addContentRootEntity(VirtualFileUrlManager.fromUrl(url), emptyList(), emptyList(), moduleEntity, OCEntitySource)
    }

    override fun addSourceFolder(state: WorkspaceModelRootsBuilderState, url: String, isGenerated: Boolean) {
      // Without an enclosing content root, the source folder's url becomes the content root
      // itself.
      if (state.contentEntry == null) {
        addContentRoot(state, url)
      }
      // A new source root is added only when this state has none or the generated flag differs;
      // each is a non-test "java-source" root.
      if (state.sourceFolder == null || state.isGeneratedSources != isGenerated) {
        state.sourceFolder = builder.addSourceRootEntity(moduleEntity, VirtualFileUrlManager.fromUrl(url), isTestSource = false, rootType = "java-source", source = OCEntitySource)
      }
      // A source folder inside a library root is excluded from the library, which also clears
      // atLibraryRoot.
      if (state.isLibraryRoot()) {
        addLibraryExcludedRoot(state, url)
      }
    }

    override fun addSourceExcludedRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      assert(state.contentEntry != null)
      // The !! throws if no content root exists and assertions are off. Exclusions accumulate by
      // appending to the existing list.
      builder.modifyEntity(ModifiableContentRootEntity::class.java, state.contentEntry!!) {
        this.excludedUrls = this.excludedUrls + VirtualFileUrlManager.fromUrl(url)
      }
    }

    override fun addLibraryRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      if (state.atLibraryRoot) {
        // We don't need to register nested library roots; top-level entry is enough
        return
      }

      builder.modifyEntity(ModifiableLibraryEntity::class.java, moduleLibraryEntity) {
        // Each url yields two library roots, one CLASSES and one SOURCES, both ROOT_ITSELF.
        this.roots = this.roots + LibraryRoot(VirtualFileUrlManager.fromUrl(url), LibraryRootTypeId(OrderRootType.CLASSES.name), LibraryRoot.InclusionOptions.ROOT_ITSELF) + LibraryRoot(VirtualFileUrlManager.fromUrl(url), LibraryRootTypeId(OrderRootType.SOURCES.name), LibraryRoot.InclusionOptions.ROOT_ITSELF)
      }
      state.atLibraryRoot = true
      // Clearing the source folder makes a source folder below this library root create its own
      // source root entity.
      state.sourceFolder = null
      state.isGeneratedSources = false
    }

    override fun addLibraryExcludedRoot(state: WorkspaceModelRootsBuilderState, url: String) {
      assert(state.isLibraryRoot())
      builder.modifyEntity(ModifiableLibraryEntity::class.java, moduleLibraryEntity) {
        this.excludedRoots = this.excludedRoots + VirtualFileUrlManager.fromUrl(url)
      }
      // Resetting the flag lets a library root nested under the excluded directory be registered
      // again.
      state.atLibraryRoot = false
    }

    /**
     * Per-level traversal state; copy() derives a child level from its parent.
     */
    internal class WorkspaceModelRootsBuilderState : RootsBuilderState {
      var contentEntry: ContentRootEntity? = null
      var sourceFolder: SourceRootEntity? = null
      var atLibraryRoot: Boolean = false
      var atExplicitRoot: Boolean = false
      var allowLibraryRoot: Boolean = false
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
        // Library roots are allowed outside any content root, or inside one only when explicitly
        // permitted.
        return allowLibraryRoot || contentEntry == null
      }

      /**
       * Entity references are shared with the copy, while the flags are independent, so a child
       * changing its flags leaves the parent's unchanged.
       */
      override fun copy(): WorkspaceModelRootsBuilderState {
        return WorkspaceModelRootsBuilderState().also {
          it.contentEntry = contentEntry
          it.sourceFolder = sourceFolder
          it.atLibraryRoot = atLibraryRoot
          it.atExplicitRoot = atExplicitRoot
          it.allowLibraryRoot = allowLibraryRoot
          it.isGeneratedSources = isGeneratedSources
        }
      }
    }
  }
}
