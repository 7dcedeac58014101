// Stand-in for the host's rider RiderApplicationPreloadListener: called before the backend is loaded.
package com.jetbrains.rider

import com.intellij.openapi.application.Application
import java.nio.file.Path

interface RiderApplicationPreloadListener {
  fun beforeRiderLoaded(application: Application, configPath: Path)
}
