/*
 * Keeps the backend's severity for each inspection in line with the IDE's current inspection
 * profile. When the run-inspections model is created, the listener routes backend requests to
 * disable or edit an inspection to the current profile, then pushes severities once. The profile
 * listener pushes them again whenever the current profile changes. Each push converts the IDE
 * highlight severity of every inspection that has a short name to the backend enum, adds the typo
 * inspections as hidden, and sends the whole list in one call.
 */
package com.jetbrains.cidr.radler.inspections

import com.intellij.codeInsight.daemon.impl.EditInspectionToolsSettingsAction
import com.intellij.codeInspection.InspectionProfile
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.profile.ProfileChangeAdapter
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.jetbrains.cidr.lang.inspections.OCInspectionUtil
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.SuggestionSeveritiesProvider
import com.jetbrains.rider.model.IssueSeverity
import com.jetbrains.rider.model.RunInspectionsModel
import com.jetbrains.rider.model.SeverityInfo
import com.jetbrains.rider.model.runInspectionsModel
import com.jetbrains.rider.projectView.solution

@Service(Service.Level.PROJECT)
class RadInspectionsHost(private val project: Project) : LifetimedService() {
  companion object {
    private val LOG = Logger.getInstance(RadInspectionsHost::class.java)

    fun getInstance(project: Project): RadInspectionsHost = project.service()
  }

  class RadInspectionExtListener : SolutionExtListener<RunInspectionsModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: RunInspectionsModel) {
      // Disabling only flips the tool in the current profile; a short name with no tools in that
      // profile is ignored.
      model.disableInspection.set(null, null) { shortName ->
        InspectionProjectProfileManager.getInstance(session.project).currentProfile.getToolsOrNull(shortName, session.project)?.isEnabled = false
      }
      model.editInspectionSettings.set(null, null) { shortName ->
        val profile = InspectionProjectProfileManager.getInstance(session.project).currentProfile
        EditInspectionToolsSettingsAction.editToolSettings(session.project, profile, shortName)
      }

      // The first sync happens here, so the backend gets severities as soon as the model exists.
      getInstance(session.project).syncInspectionSeverities()
    }
  }

  /**
   * These three are always sent as DoNotShow, whatever the profile says.
   */
  private val myBackendTypoInspections = listOf("StringLiteralTypo", "CommentTypo", "IdentifierTypo")

  private fun syncInspectionSeverities() {
    val inspectionClasses = RadInspectionsToolProvider().inspectionClasses
    val inspectionSeverities = mutableListOf<SeverityInfo>()
    for (klass in inspectionClasses) {
      // Inspection classes without a short name are skipped and get no entry in the list.
      val shortName = OCInspectionUtil.getInspectionShortName(klass) ?: continue
      inspectionSeverities.add(SeverityInfo(shortName, getSeverity(shortName, project)))
    }

    for (inspection in myBackendTypoInspections) {
      inspectionSeverities.add(SeverityInfo(inspection, IssueSeverity.DoNotShow))
    }

    // The request is tied to the service lifetime rather than to the model's lifetime.
    project.solution.runInspectionsModel.changeSeverities.start(serviceLifetime, inspectionSeverities)
  }

  private fun getSeverity(shortName: String, project: Project): IssueSeverity {
    // A null severity means the inspection is hidden. For example, WEAK_WARNING maps to
    // Suggestion, and any severity not listed below is logged and also hidden.
    val ideaSeverity = OCInspectionUtil.getHighlightSeverity(shortName, null, null, project, null) ?: return IssueSeverity.DoNotShow
    return when (ideaSeverity) {
      HighlightSeverity.INFORMATION -> IssueSeverity.Info
      HighlightSeverity.WARNING, HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING -> IssueSeverity.Warning
      HighlightSeverity.WEAK_WARNING -> IssueSeverity.Suggestion
      HighlightSeverity.ERROR -> IssueSeverity.Error
      RadSeveritiesProvider.HINT_SEVERITY -> IssueSeverity.Hint
      SuggestionSeveritiesProvider.SUGGESTION_SEVERITY -> IssueSeverity.Suggestion
      else -> {
        LOG.warn("Unknown IDEA severity: " + ideaSeverity.name)
        IssueSeverity.DoNotShow
      }
    }
  }

  class RadProfileChangeListener(private val project: Project) : ProfileChangeAdapter {
    override fun profileChanged(profile: InspectionProfile) {
      val currentProfile = InspectionProjectProfileManager.getInstance(project).currentProfile
      // Changes to other profiles are ignored; only edits to the profile in use trigger a resync.
      if (currentProfile == profile) {
        getInstance(project).syncInspectionSeverities()
      }
    }
  }
}
