/*
 * Application-wide cache of HostMachine instances keyed by project, host data and file.
 * computeIfAbsent runs the supplied factory only when no machine is stored for that triple, and
 * ConcurrentHashMap makes the check and the insert atomic per key.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.system.HostData
import com.jetbrains.cidr.system.HostMachine
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class RemoteHostService {
  private val remoteHosts: MutableMap<RemoteFileInfo, HostMachine> = ConcurrentHashMap()

  fun computeIfAbsent(project: Project?, hostData: HostData, file: File?, computeIfAbsent: () -> HostMachine): HostMachine =
    remoteHosts.computeIfAbsent(RemoteFileInfo(project, hostData, file)) { computeIfAbsent() }

  companion object {
    @JvmStatic
    fun getInstance(): RemoteHostService = ApplicationManager.getApplication().service()
  }

  /**
   * Data class equality makes equal triples share one host. A null project or file is a valid part
   * of the key.
   */
  private data class RemoteFileInfo(val project: Project?, val hostData: HostData, val file: File?)
}
