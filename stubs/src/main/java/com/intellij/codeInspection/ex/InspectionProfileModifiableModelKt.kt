// Stand-in for the host platform's modifyAndCommitProjectProfile: changes the project's current inspection profile; the stand-in edits it in place.
package com.intellij.codeInspection.ex

import com.intellij.openapi.project.Project
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager

fun modifyAndCommitProjectProfile(project: Project, action: (InspectionProfileImpl) -> Unit) {
  action(ProjectInspectionProfileManager.getInstance(project).currentProfile)
}
