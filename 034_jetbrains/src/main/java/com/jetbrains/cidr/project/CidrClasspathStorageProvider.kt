package com.jetbrains.cidr.project

import com.intellij.openapi.roots.impl.storage.ClasspathStorageProvider

/**
 * The class path storage of the module the roots synchronizer creates.
 */
class CidrClasspathStorageProvider : ClasspathStorageProvider {
  override fun getID(): String = ID

  companion object {
    const val ID: String = "CIDR"
  }
}
