// Stand-in for the C/C++ language engine's ModuleMapLowLevelSerializationService: the application service that writes and
// reads module-map cache files with the serializer it creates.
package com.jetbrains.cidr.lang.modulemap.serialization

import com.intellij.openapi.application.ApplicationManager

abstract class ModuleMapLowLevelSerializationService {
  abstract fun createSerializer(): ModuleMapSerializer

  companion object {
    @JvmStatic
    fun getInstance(): ModuleMapLowLevelSerializationService =
      ApplicationManager.getApplication().getService(ModuleMapLowLevelSerializationService::class.java)
  }
}
