// Stand-in for the host platform's workspace file index API: contributors registering file sets for entities, and the index look-up.
package com.intellij.workspaceModel.core.fileIndex

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Imitates the platform's workspace file index: each look-up runs every registered contributor
 * over all entities of its entity class in the current snapshot, collects their file sets and
 * excluded roots through a local registrar, and picks the innermost matching set by URL prefix, so
 * contributors' dependencies on other entities are never read.
 */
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

/** The file sets of the project: those the registered contributors give for the entities of its workspace model, asked anew on each look-up. */
class WorkspaceFileIndex private constructor(private val project: Project) {
  fun <D : WorkspaceFileSetData> findFileSetWithCustomData(file: VirtualFile, honorExclusion: Boolean, includeContentSets: Boolean,
                                                           includeContentNonIndexableSets: Boolean, includeExternalSets: Boolean,
                                                           includeExternalSourceSets: Boolean, includeCustomKindSets: Boolean,
                                                           includeExternalNonIndexableSets: Boolean,
                                                           customDataClass: Class<out D>): WorkspaceFileSetWithCustomData<D>? {
    val kinds = buildSet {
      if (includeContentSets) addAll(listOf(WorkspaceFileKind.CONTENT, WorkspaceFileKind.TEST_CONTENT))
      if (includeContentNonIndexableSets) add(WorkspaceFileKind.CONTENT_NON_INDEXABLE)
      if (includeExternalSets) add(WorkspaceFileKind.EXTERNAL)
      if (includeExternalSourceSets) add(WorkspaceFileKind.EXTERNAL_SOURCE)
      if (includeCustomKindSets) add(WorkspaceFileKind.CUSTOM)
      if (includeExternalNonIndexableSets) add(WorkspaceFileKind.EXTERNAL_NON_INDEXABLE)
    }
    val sets = ArrayList<Triple<VirtualFileUrl, WorkspaceFileKind, WorkspaceFileSetData?>>()
    val excluded = ArrayList<Pair<VirtualFileUrl, WorkspaceFileKind>>()
    val registrar = object : WorkspaceFileSetRegistrar {
      override fun registerFileSet(root: VirtualFileUrl, kind: WorkspaceFileKind, entity: WorkspaceEntity, customData: WorkspaceFileSetData?) {
        sets += Triple(root, kind, customData)
      }

      override fun registerExcludedRoot(excludedRoot: VirtualFileUrl, excludedFrom: WorkspaceFileKind, entity: WorkspaceEntity) {
        excluded += excludedRoot to excludedFrom
      }
    }
    val storage = com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(project).currentSnapshot
    for (contributor in com.intellij.openapi.extensions.ExtensionPointName.create<WorkspaceFileIndexContributor<WorkspaceEntity>>(
      "com.intellij.workspaceModel.fileIndexContributor").extensionList) {
      storage.entities(contributor.entityClass).forEach { contributor.registerFileSets(it, registrar, storage) }
    }
    fun holds(root: VirtualFileUrl) = file.url == root.url || file.url.startsWith(root.url.removeSuffix("/") + "/")
    // The innermost root holding the file decides; a root excluded from a kind takes the file out of that kind's sets.
    val (setRoot, setKind, setData) = sets.filter { holds(it.first) && it.second in kinds && (customDataClass == WorkspaceFileSetData::class.java || customDataClass.isInstance(it.third)) }
                               .filterNot { set -> honorExclusion && excluded.any { holds(it.first) && it.second == set.second && it.first.url.length > set.first.url.length } }
                               .maxByOrNull { it.first.url.length } ?: return null
    val rootFile = com.intellij.openapi.vfs.VirtualFileManager.getInstance().findFileByUrl(setRoot.url) ?: return null
    return object : WorkspaceFileSetWithCustomData<D> {
      override val root = rootFile
      override val kind = setKind
      override val data: D get() = customDataClass.cast(setData)
    }
  }

  /** The innermost file set of those kinds holding the file, whatever its data. */
  fun findFileSet(file: VirtualFile, honorExclusion: Boolean, includeContentSets: Boolean, includeExternalSets: Boolean,
                  includeExternalSourceSets: Boolean, includeCustomKindSets: Boolean): WorkspaceFileSet? =
    findFileSetWithCustomData(file, honorExclusion, includeContentSets, false, includeExternalSets, includeExternalSourceSets,
                              includeCustomKindSets, false, WorkspaceFileSetData::class.java)

  companion object {
    // Builds a new index on each call, unlike the platform, which returns the project's one index
    // service.
    @JvmStatic
    fun getInstance(project: Project): WorkspaceFileIndex = WorkspaceFileIndex(project)
  }
}
