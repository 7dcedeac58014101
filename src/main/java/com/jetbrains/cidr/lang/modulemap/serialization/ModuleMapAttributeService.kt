/*
 * Application service that gives module map roots a file-attribute-backed serialization storage.
 * It keeps one FileAttribute per id string, so repeated calls for the same root and project reuse
 * the same attribute.
 */
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.jetbrains.cidr.lang.modulemap.ModuleMapRoot
import java.util.concurrent.ConcurrentHashMap

@Service
class ModuleMapAttributeService {
  private val attributes = ConcurrentHashMap<String, FileAttribute>()

  fun getSerializationAttributeStorage(
    root: ModuleMapRoot,
    attributePrefix: String,
    file: VirtualFile
  ): ModuleMapSerializationStorage {
    val id = root.id
    // Roots without an id get ModuleMapSerializationStorage.None, so nothing is stored for them.
    return if (id != null) {
      val project = root.root.project
      // For example prefix "p", hash "h" and id "x" give "p:h:x". The location hash keeps the same
      // root id apart across projects.
      val idString = attributePrefix + ":" + project.locationHash + ":" + id
      ModuleMapSerializationStorage.Attribute(file, attributes.getOrPut(idString) {
        FileAttribute(idString, 47, false)
      })
    } else ModuleMapSerializationStorage.None
  }

  companion object {
    fun getInstance(): ModuleMapAttributeService = service()
  }
}
