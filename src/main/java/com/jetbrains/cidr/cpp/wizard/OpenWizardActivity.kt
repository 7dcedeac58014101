/*
 * Runs at project startup, and again whenever a project becomes trusted. It collects steps from
 * every registered OpenWizardStepProvider and shows a non-modal ConfigurableWizard if any provider
 * returns a step. A per-project service flag lets the attempt get past the trust check only once,
 * so the startup call and the trust listener cannot both show the wizard. Providers answer through
 * futures: tips are disabled as soon as any step arrives, and the wizard opens on the UI thread
 * after all futures complete.
 */
package com.jetbrains.cidr.cpp.wizard

import com.intellij.ide.impl.TrustStateListener
import com.intellij.ide.impl.TrustedProjects
import com.intellij.ide.util.TipAndTrickManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import java.util.TreeSet
import java.util.concurrent.CompletableFuture

/**
 * Displays the open project wizard if registered OpenWizardStepProvider-s return a non-null step.
 */
class OpenWizardActivity : StartupActivity.DumbAware {
  companion object {
    private const val helpString = "OpenProjectWizard"
  }


  fun showWizardIfNeeded(project: Project) {
    // Returning before the flag is set means a later trust event can still show the wizard.
    if (!TrustedProjects.isTrusted(project)) {
      return
    }

    val service = project.getService(WizardActivityStartedService::class.java)
    check(service != null) {
      "Cannot find service ${WizardActivityStartedService::class.java.name} in $project (classloader=${WizardActivityStartedService::class.java.classLoader}"
    }
    // getAndSet claims the flag atomically, so only the first caller continues.
    if (service.activityStarted.getAndSet(true)) {
      return
    }

    // Providers are queried before the headless check, so their getStep calls run even when no
    // wizard will be shown.
    val stepFutures = OpenWizardStepProvider.EP_NAME.iterable.map { it.getStep(project) }

    // The wizard is never shown in a headless environment
    if (ApplicationManager.getApplication().isHeadlessEnvironment) {
      return
    }
    for (future in stepFutures) {
      future.thenAccept {
        if (it != null) {
          TipAndTrickManager.DISABLE_TIPS_FOR_PROJECT[project] = true
        }
      }
    }
    CompletableFuture.allOf(*stepFutures.toTypedArray()).thenAccept {
      // Steps with equal priority count as duplicates, and only the first one added is kept. For
      // example, priorities 20, 10a and 10b give the list 10a, 20.
      val configurables = TreeSet<ConfigurableStepAdapter> { a, b -> a.priority.compareTo(b.priority) }
      configurables.addAll(stepFutures.mapNotNull { it.get() })
      if (configurables.isEmpty()) {
        return@thenAccept
      }
      val configurablesToUse = configurables.toList()
      ApplicationManager.getApplication().invokeLater(
        {
          // The project may be disposed before this runs on the UI thread.
          if (!project.isDisposed) {
            ConfigurableWizard(
              project,
              configurablesToUse,
              CLionWizardBundle.message("dialog.title.open.project.wizard"),
              helpString
            ).show()
          }
        },
        ModalityState.NON_MODAL
      )
    }
  }

  override fun runActivity(project: Project) {
    // The connection is tied to the project, so the subscription ends when the project is
    // disposed.
    ApplicationManager.getApplication().messageBus.connect(project).subscribe(TrustStateListener.TOPIC, WizardTrustChangeListener())

    showWizardIfNeeded(project)
  }
}
