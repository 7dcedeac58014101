// Stand-in for the host's rider RiderEnvironment: where the backend's binaries are taken from.
package com.jetbrains.rider

object RiderEnvironment {
  private var customHostBinDirectory: String? = null

  @JvmStatic
  fun setCustomHostBinDirectory(path: String) {
    customHostBinDirectory = path
  }

  @JvmStatic
  fun getCustomHostBinDirectory(): String? = customHostBinDirectory
}
