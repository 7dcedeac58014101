package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridge
import com.jetbrains.cidr.project.workspace.model.OCUserMarkedRootsEntity

/**
 * Turns the walk over a workspace's [OCRootTree] into the roots of a module: called with the URL of each root and the state of
 * the walk at it, then [apply] once at the end.
 */
interface OCRootsBuilder<S : OCRootsBuilder.State> {
  fun createEmptyState(): S

  /** The part of the tree to walk at [path]; the whole of [subTree] unless a builder filters it. */
  fun visitSubTree(path: String?, subTree: OCRootTree): OCRootTree = subTree

  fun addContentRoot(state: S, url: String)

  fun addSourceFolder(state: S, url: String, isGenerated: Boolean)

  fun addSourceExcludedRoot(state: S, url: String)

  fun addLibraryRoot(state: S, url: String)

  fun addModuleLibraryRoot(state: S, url: String)

  fun addLibraryExcludedRoot(state: S, url: String)

  fun apply()

  interface State {
    fun setAllowLibraryRootInContent(value: Boolean)

    fun isInContentRoot(): Boolean

    fun isLibraryRoot(): Boolean

    fun isExplicitRoot(): Boolean

    fun setExplicitRoot(value: Boolean)

    fun allowLibraryRoot(): Boolean

    fun copy(): State
  }

  interface Provider {
    /** @return null when this provider does not build the roots of [module] */
    fun getRootsBuilder(module: ModuleBridge, unexcludes: Set<String>): OCRootsBuilder<*>?

    companion object {
      @JvmField
      val EP_NAME: ExtensionPointName<Provider> = ExtensionPointName.create("cidr.project.rootsBuilderProvider")

      /**
       * The builder of the first provider that takes [module]; the roots the user un-excluded are passed on by URL.
       */
      @JvmStatic
      fun findRootsBuilder(module: ModuleBridge): OCRootsBuilder<*>? {
        val unexcludes = WorkspaceModel.getInstance(module.project).currentSnapshot
          .entities(OCUserMarkedRootsEntity::class.java)
          .flatMap { it.unexcludedRoots.asSequence() }
          .map { it.url }
          .toSet()
        return EP_NAME.extensionList.firstNotNullOfOrNull { it.getRootsBuilder(module, unexcludes) }
      }
    }
  }
}
