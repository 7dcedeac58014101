/*
 * Reacts to inspection-profile changes by bumping the project's PSI modification counter, so
 * results cached against that counter, such as annotator output, are recomputed. The bump is
 * deferred through TransactionGuard and then done inside a write action.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.codeInspection.InspectionProfile
import com.intellij.openapi.application.TransactionGuard
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.profile.ProfileChangeAdapter
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PsiModificationTrackerImpl

class OCAnnotatorProfileChangeListener(private val project: Project) : ProfileChangeAdapter {
  override fun profileChanged(inspectionProfile: InspectionProfile?) {
    val transactionGuard = TransactionGuard.getInstance()
    transactionGuard.submitTransactionLater(project) {
      val psiManager = PsiManager.getInstance(project)
      val modificationTracker = psiManager.modificationTracker as PsiModificationTrackerImpl
      // Any cached value keyed on this counter is now out of date and is rebuilt on its next
      // request.
      runWriteAction { modificationTracker.incCounter() }
    }
  }
}
