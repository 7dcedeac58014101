/*
 * Helpers for module map serialization: totalling pack sizes, reporting storages shared by several
 * serializable infos, and resolving a header root's base directory.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.ModuleMapLog
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapSyntheticHeadersSearchRoot
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapPackWithRoot
import com.jetbrains.cidr.lang.workspace.headerRoots.ExplicitFramework
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot

internal fun Collection<ModuleMapPackWithRoot>.flatSize(): Int =
  parallelStream().mapToInt { it.moduleMapPack.size }.sum()

internal fun checkNoDuplicatingStorages(infos: Sequence<ModuleMapSerializationInfo>) {

  // Only serializable infos count; for example, three infos on one storage produce one entry
  // listing all three roots, all in a single logged error.
  val duplicateMap = infos.filter { it.isSerializable }
    .groupBy { it.storage }.filter { it.value.size > 1 }

  if (duplicateMap.isEmpty()) return

  val builder = StringBuilder()

  builder.append("The following module maps have the same serialization storages").append('\n')
  duplicateMap.forEach { (storage, duplicates) ->
    builder.append(storage).append('\n')
    duplicates.forEach {
      builder.append(ModuleMapUtil.getRootText(it.moduleMapRoot)).append('\n')
    }
    builder.append('\n')
  }

  ModuleMapLog.LOG.error(builder.toString())
}

internal fun HeadersSearchRoot.getRootBaseDirectory(): VirtualFile? {
  // Synthetic roots use their file's parent, and other non-framework roots their own file; a
  // missing or invalid result becomes null.
  return when(this) {
    is ModuleMapSyntheticHeadersSearchRoot -> virtualFile?.parent
    is ExplicitFramework -> moduleMapBaseDirectory
    else -> virtualFile
  }?.takeIf { it.isValid }
}
