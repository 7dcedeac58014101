// Stand-in for the host platform's workspace file index API: contributors registering file sets for entities, and the index look-up.
package com.intellij.workspaceModel.core.fileIndex

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

enum class WorkspaceFileKind {
  CONTENT,
  TEST_CONTENT,
  EXTERNAL,
  EXTERNAL_SOURCE,
  CUSTOM,
  CONTENT_NON_INDEXABLE,
  EXTERNAL_NON_INDEXABLE,
}

/** Data a contributor attaches to a file set. */
interface WorkspaceFileSetData

interface WorkspaceFileSetRegistrar {
  fun registerFileSet(root: VirtualFileUrl, kind: WorkspaceFileKind, entity: WorkspaceEntity, customData: WorkspaceFileSetData?)

  fun registerExcludedRoot(excludedRoot: VirtualFileUrl, excludedFrom: WorkspaceFileKind, entity: WorkspaceEntity)
}

/** Which other entities' changes make the index ask the contributor again about its entities. */
sealed interface DependencyDescription<E : WorkspaceEntity> {
  class OnParent<E : WorkspaceEntity, P : WorkspaceEntity>(val parentClass: Class<P>, val childrenGetter: (P) -> Sequence<E>) : DependencyDescription<E>

  class OnArbitraryEntity<E : WorkspaceEntity, R : WorkspaceEntity>(val entityClass: Class<R>, val entityGetter: (R) -> Sequence<E>) : DependencyDescription<E>
}

interface WorkspaceFileIndexContributor<E : WorkspaceEntity> {
  val entityClass: Class<E>

  fun registerFileSets(entity: E, registrar: WorkspaceFileSetRegistrar, storage: EntityStorage)

  val dependenciesOnOtherEntities: List<DependencyDescription<E>>
    get() = emptyList()
}

interface WorkspaceFileSet {
  val root: VirtualFile
  val kind: WorkspaceFileKind
}

interface WorkspaceFileSetWithCustomData<D : WorkspaceFileSetData> : WorkspaceFileSet {
  val data: D
}

/** The file sets of the project; without a running index no file lies in any. */
class WorkspaceFileIndex private constructor() {
  fun <D : WorkspaceFileSetData> findFileSetWithCustomData(file: VirtualFile, honorExclusion: Boolean, includeContentSets: Boolean,
                                                           includeContentNonIndexableSets: Boolean, includeExternalSets: Boolean,
                                                           includeExternalSourceSets: Boolean, includeCustomKindSets: Boolean,
                                                           includeExternalNonIndexableSets: Boolean,
                                                           customDataClass: Class<out D>): WorkspaceFileSetWithCustomData<D>? = null

  companion object {
    private val INSTANCE = WorkspaceFileIndex()

    @JvmStatic
    fun getInstance(project: Project): WorkspaceFileIndex = INSTANCE
  }
}
