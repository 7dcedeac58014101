package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.FileAttribute

/**
 * Where the serialized module maps of one root are kept: a file attribute of a file, or nowhere.
 */
sealed class ModuleMapSerializationStorage {
  class Attribute(val file: VirtualFile, val attribute: FileAttribute) : ModuleMapSerializationStorage()

  object None : ModuleMapSerializationStorage()
}
