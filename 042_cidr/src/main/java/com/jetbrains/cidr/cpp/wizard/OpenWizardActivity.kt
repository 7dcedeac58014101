/*
 * Runs at project startup to collect steps from the OpenWizardStepProvider extension point and
 * show them in a ConfigurableWizard. It does nothing in a headless environment or when the project
 * fails isTrusted. runActivity resets the shared started flag under a lock, and showWizardIfNeeded
 * then claims that flag, so repeated calls between startups return early.
 */
package com.jetbrains.cidr.cpp.wizard

import com.intellij.ide.impl.isTrusted
import com.intellij.ide.util.TipDialog
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import java.util.Comparator
import java.util.concurrent.atomic.AtomicReference

class OpenWizardActivity: StartupActivity.DumbAware {
  /**
   * Sorted by ascending priority; steps with equal priority compare as equal, so only the first
   * one added is kept.
   */
  private val configurables = sortedSetOf<ConfigurableStepAdapter>(Comparator { o1, o2 -> o1.priority.compareTo(o2.priority) })

  companion object {
      private const val helpString: String = "OpenProjectWizard"
      private val activityStarted: AtomicReference<Boolean> = AtomicReference(false)
  }

  fun showWizardIfNeeded(project: Project) {
    val application = ApplicationManager.getApplication()
    if (application.isHeadlessEnvironment) return
    if (!project.isTrusted()) return

    // getAndSet claims the flag atomically; any later call before the next runActivity returns
    // here.
    val started = activityStarted.getAndSet(true)
    if (started) return

    if (configurables.isNotEmpty()) {
      configurables.clear()
    }
    OpenWizardStepProvider.EP_NAME.iterable.map { it.getStep(project) }.forEach {
      it?.let(configurables::add)
    }

    if (configurables.isNotEmpty()) {
      TipDialog.DISABLE_TIPS_FOR_PROJECT.set(project, true)
      // Copying keeps this order for the queued dialog even if a later run clears the set.
      val configurablesToUse = configurables.toList()

      ApplicationManager.getApplication().invokeLater({
        // The project may be closed before the queued call runs.
        if (project.isDisposed)
          return@invokeLater
        ConfigurableWizard(project,
                           configurablesToUse,
                           CLionWizardBundle.message("dialog.title.open.project.wizard"),
                           helpString).show()
      }, ModalityState.NON_MODAL)
    }
  }

  override fun runActivity(project: Project) {
    synchronized(activityStarted) {
      activityStarted.set(false)
      showWizardIfNeeded(project)
    }
  }
}
