/*
 * Completes the wizard future with a step wrapping CMakeWizardConfigurable, ignoring its Void
 * argument so it can serve as a completion callback. The step's callback completes the shared load
 * dependency future with FORCE_RELOAD, where the provider's no-step path uses
 * RELOAD_ONLY_WHEN_CHANGED.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.settings.CMakeWizardConfigurable
import com.jetbrains.cidr.cpp.wizard.ConfigurableStepAdapter
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

internal class StepCompleter(private val future: CompletableFuture<ConfigurableStepAdapter?>,
                             private val project: Project) : Consumer<Void?> {
  override fun accept(ignored: Void?) {
    val step = ConfigurableStepAdapter(
      CMakeWizardConfigurable(project), 100
    ) {
      val holder = project.getService(CMakeWizardLoadDependencyService::class.java)
      holder.future.complete(ReloadFlag.FORCE_RELOAD)
    }
    future.complete(step)
  }
}
