package com.jetbrains.cidr.meson.ui.executable

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * The Meson executables applied in profile pages, each with the toolchain it was applied for, so
 * the executable combo box offers them again for that toolchain; the latest first.
 */
@Service(Service.Level.APP)
class MesonExecutableCacheService {
  data class MesonExecutable(val path: String, val toolchainName: String?)

  private val executables = ArrayDeque<MesonExecutable>()

  @Synchronized
  fun addExecutable(executable: MesonExecutable) {
    executables.remove(executable)
    executables.addFirst(executable)
  }

  /** The paths applied for the toolchain of [toolchainName], the latest first. */
  @Synchronized
  fun getExecutables(toolchainName: String?): List<String> =
    executables.filter { it.toolchainName == toolchainName }.map { it.path }

  companion object {
    fun getInstance(): MesonExecutableCacheService = service<MesonExecutableCacheService>()
  }
}
