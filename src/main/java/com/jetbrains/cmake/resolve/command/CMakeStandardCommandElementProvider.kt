/*
 * Application-wide service that builds a standard command element for a name only when the docs
 * info provider has a signature for it, and returns null for any other name.
 */
package com.jetbrains.cmake.resolve.command

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cmake.docsInfo.CMakeDocsInfoProvider

@Service(Service.Level.APP)
class CMakeStandardCommandElementProvider {
  fun getCommandElement(commandName: String, project: Project): CMakeStandardCommandElement? {
    if (CMakeDocsInfoProvider.getInstance().containsSignatureFor(commandName)) {
      return CMakeStandardCommandElement(commandName, project)
    }
    return null
  }

  companion object {
    /**
     * Looked up from the application service container on each access instead of being stored in a
     * field.
     */
    val instance: CMakeStandardCommandElementProvider
      get() = service<CMakeStandardCommandElementProvider>()
  }
}
