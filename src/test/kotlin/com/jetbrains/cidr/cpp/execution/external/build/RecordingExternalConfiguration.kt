/*
 * Test doubles for external build steps: a step type, a step class, and a provider that runs and
 * serializes steps of that type. Tests register the provider only while their body runs, through
 * the companion's registered function. Inside that window the manager can turn RecordingStep
 * objects into Elements and back, and the build runner can run them. Each run is written as a
 * string into a list owned by the calling test, so the test can check which steps ran and in what
 * order.
 */
package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.jetbrains.cidr.cpp.CLionKeys
import com.jetbrains.cidr.cpp.execution.external.build.api.AbstractExternalConfigurationType
import com.jetbrains.cidr.cpp.execution.external.build.api.CLionExternalConfigurationProvider
import com.jetbrains.cidr.cpp.execution.external.build.runners.CLionExternalConfigurationRunner
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import org.jdom.Element
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import javax.swing.Icon

/** A test step type: its runner records what it runs, its control stores the step's name. */
object RecordingType : AbstractExternalConfigurationType("RECORDING") {
  override val displayName: String = "Recording"
  override val icon: Icon? = null
}

/**
 * Equality uses the name and the enabled flag. hashCode uses only the name, which still agrees
 * with equals because equal steps always have equal names.
 */
class RecordingStep(override val name: String, override val isEnabled: Boolean = true) : UserDataHolderBase(), CLionExternalConfiguration {
  override val type: CLionExternalConfiguration.Type get() = RecordingType
  /**
   * The copy is a new object that equals the original.
   */
  override fun copy(): CLionExternalConfiguration = RecordingStep(name, isEnabled)
  override fun equals(other: Any?): Boolean = other is RecordingStep && other.name == name && other.isEnabled == isEnabled
  override fun hashCode(): Int = name.hashCode()
}

/**
 * runs is the caller's list. The runner appends to it, and the test reads it after each build.
 */
class RecordingProvider(private val runs: MutableList<String>) : CLionExternalConfigurationProvider {
  override val type: CLionExternalConfiguration.Type = RecordingType

  override fun getRunner(): CLionExternalConfigurationRunner = object : CLionExternalConfigurationRunner {
    override fun run(project: Project, configuration: CLionExternalConfiguration, sessionId: Any, buildEvent: CidrBuildEvent,
                     context: ProjectTaskContext): Promise<ProjectTaskRunner.Result> {
      // Each entry is the build event's task type, the step name, and the toolchain name from the
      // task context. When the context has no toolchain, the last part reads "null", for example
      // "BUILD make all null".
      runs += "${buildEvent.taskType} ${configuration.name} ${context[CLionKeys.CLION_TOOLCHAIN_NAME]}"
      // Every run finishes at once with SUCCESS, so any FAILURE a test sees comes from the code
      // that calls the runner.
      return Promises.resolvedPromise(TaskRunnerResults.SUCCESS)
    }
  }

  override fun getControl(project: Project): CLionExternalConfigurationControl = object : CLionExternalConfigurationControl(project) {
    // Only the name is written, so a step read back through deserialize always has isEnabled true.
    override fun serialize(configuration: CLionExternalConfiguration): Element = Element("step").setAttribute("name", configuration.name)
    // An element without a name attribute yields null instead of a step.
    override fun deserialize(element: Element): CLionExternalConfiguration? = element.getAttributeValue("name")?.let { RecordingStep(it) }
  }

  companion object {
    /** Registers a provider for the test's body and forgets it afterwards. */
    fun <T> registered(runs: MutableList<String> = mutableListOf(), body: () -> T): T {
      val area = ExtensionsAreaImpl.getInstance()
      // The provider is built around the caller's runs list, so the test's list receives that
      // provider's records.
      area.registerExtension(CLionExternalConfigurationProvider.EP_NAME.name, RecordingProvider(runs))
      try {
        return body()
      }
      finally {
        // The reset runs in finally, so a failing assertion in the body still leaves the area
        // reset for the next test.
        area.reset()
      }
    }
  }
}
