/*
 * Defines the contract for running one external configuration step as a project task, giving a
 * promise of the result. getInstance finds the provider whose type matches among the registered
 * extensions and returns that provider's runner.
 */
package com.jetbrains.cidr.cpp.execution.external.build.runners

import com.intellij.openapi.project.Project
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.jetbrains.cidr.cpp.execution.external.build.CLionExternalConfiguration
import com.jetbrains.cidr.cpp.execution.external.build.api.CLionExternalConfigurationProvider
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import org.jetbrains.concurrency.Promise

interface CLionExternalConfigurationRunner {
  fun run(project: Project, configuration: CLionExternalConfiguration, sessionId: Any, buildEvent: CidrBuildEvent, context: ProjectTaskContext): Promise<ProjectTaskRunner.Result>

  companion object {
    @JvmStatic
    fun getInstance(type: CLionExternalConfiguration.Type): CLionExternalConfigurationRunner {
      // When several providers share a type, the first one in the extension list is used. When
      // none match, an IllegalStateException is thrown and no default is used.
      val provider = CLionExternalConfigurationProvider.EP_NAME.extensionList.firstOrNull { it.type == type }
        ?: throw IllegalStateException("${CLionExternalConfigurationRunner::class.java.simpleName} of type $type couldn't be found")
      return provider.getRunner()
    }
  }
}
