/*
 * Wires CompDB settings into project startup. A listener on the settings change topic marks every
 * linked project path dirty in the external projects watcher when the toolchain changes. For
 * projects that CompDBUtil accepts, the startup work then runs on a pooled thread.
 */
package com.jetbrains.cidr.cpp.compdb.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.compdb.CompDBLog
import com.jetbrains.cidr.cpp.compdb.CompDBUtil
import com.jetbrains.cidr.cpp.compdb.settings.CompDBSettings
import com.jetbrains.cidr.cpp.compdb.settings.CompDbSettingsAdapter

object CompDBStartupActivity {
    fun runActivity(project: Project) {
        // The connection is bound to the project as its disposable, so the subscription lasts only
        // as long as the project.
        project.messageBus.connect(project).subscribe(
                CompDBSettings.getInstance(project).changesTopic,
                object : CompDbSettingsAdapter() {
                    override fun onToolchainChanged(oldToolchainName: String?, newToolchainName: String?) {
                        CompDBLog.LOG.debug("CompDB toolchain changed from: $oldToolchainName to: $newToolchainName")
                        val projectSettings = CompDBSettings.getInstance(project).linkedProjectsSettings
                        for (projectSetting in projectSettings) {
                            ExternalProjectsManager.getInstance(project).externalProjectsWatcher.markDirty(
                                    projectSetting.externalProjectPath
                            )
                        }
                    }
                })

        // The listener above is registered before this check, so it exists even for projects this
        // check rejects.
        if (!CompDBUtil.isCompDBProject(project)) {
            return
        }

        // This runs off the calling thread, and runActivity returns without waiting for it.
        ApplicationManager.getApplication().executeOnPooledThread(CompDBStartupRunnable(project))
    }
}
