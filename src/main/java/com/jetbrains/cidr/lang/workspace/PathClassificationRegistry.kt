package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.application.PathManager
import java.nio.file.Path

/** A directory the workspace keeps: its name and the component that owns it. */
data class PathIdentity(val name: String, val owner: String)

/**
 * Where the workspace's own directories lie: each under the system directory, in a folder of its
 * owner.
 */
class PathClassificationRegistry {
  fun getPath(identity: PathIdentity): Path = PathManager.getSystemDir().resolve(identity.owner).resolve(identity.name)

  companion object {
    private val instance = PathClassificationRegistry()

    @JvmStatic
    fun getInstance(): PathClassificationRegistry = instance
  }
}
