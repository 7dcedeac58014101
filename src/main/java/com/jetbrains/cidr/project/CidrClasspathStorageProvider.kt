package com.jetbrains.cidr.project

import com.intellij.openapi.roots.impl.storage.ClasspathStorageProvider

/**
 * The class path storage of the module the roots synchronizer creates; a legacy storage keeps the id an older product wrote into
 * its .iml files.
 */
open class CidrClasspathStorageProvider(private val id: String = ID) : ClasspathStorageProvider {
  override fun getID(): String = id

  companion object {
    const val ID: String = "CIDR"
  }
}
