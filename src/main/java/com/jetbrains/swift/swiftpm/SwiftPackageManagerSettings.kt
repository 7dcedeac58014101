/*
 * Keeps the project's linked Swift package settings and saves them in the project state under the
 * name "SwiftPackageManagerSettings". On save, getState builds a new State and lets the base class
 * copy the linked settings into it; on load, the base class reads them back. Each subscribe call
 * wraps the listener in SwiftPackageManagerDelegatingSettingsAdapter before registering it on
 * SwiftPackageManagerSettingsListener.TOPIC. getInstance returns the project-level service, which
 * the system manager uses as its settings provider.
 */
package com.jetbrains.swift.swiftpm

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.XCollection
import com.jetbrains.swift.swiftpm.project.SwiftPackageManagerProjectSettings

@com.intellij.openapi.components.State(name = "SwiftPackageManagerSettings")
class SwiftPackageManagerSettings(project: Project)
    : AbstractExternalSystemSettings<SwiftPackageManagerSettings, SwiftPackageManagerProjectSettings, SwiftPackageManagerSettingsListener>(SwiftPackageManagerSettingsListener.TOPIC, project), PersistentStateComponent<SwiftPackageManagerSettings.State> {

    /**
     * Serialized form of the settings; the set starts empty, but the setter stores whatever it is
     * given, null included.
     */
    class State : AbstractExternalSystemSettings.State<SwiftPackageManagerProjectSettings> {
        private var mySettings: Set<SwiftPackageManagerProjectSettings>? = HashSet<SwiftPackageManagerProjectSettings>()

        /**
         * Names the element type so the XML serializer can rebuild each entry of the set on load.
         */
        @XCollection(elementTypes = [SwiftPackageManagerProjectSettings::class])
        override fun getLinkedExternalProjectsSettings() = mySettings

        override fun setLinkedExternalProjectsSettings(settings: Set<SwiftPackageManagerProjectSettings>?) {
            mySettings = settings
        }
    }

    /**
     * A fresh State is built on every call, so nothing from an earlier save is reused.
     */
    override fun getState(): SwiftPackageManagerSettings.State? {
        val state = State()
        fillState(state)
        return state
    }

    override fun loadState(state: State) {
        super.loadState(state)
    }

    /**
     * With no disposable given, the project is the parent, so the subscription lasts as long as
     * the project.
     */
    override fun subscribe(listener: ExternalSystemSettingsListener<SwiftPackageManagerProjectSettings>) {
        doSubscribe(SwiftPackageManagerDelegatingSettingsAdapter(listener), project);
    }

    override fun subscribe(listener: ExternalSystemSettingsListener<SwiftPackageManagerProjectSettings>, parentDisposable: Disposable) {
        doSubscribe(SwiftPackageManagerDelegatingSettingsAdapter(listener), parentDisposable)
    }

    override fun copyExtraSettingsFrom(settings: SwiftPackageManagerSettings) {
        TODO("not implemented")
    }

    override fun checkSettings(old: SwiftPackageManagerProjectSettings, current: SwiftPackageManagerProjectSettings) {

    }

    companion object {
        /**
         * Returns the project service; SwiftPackageManagerSystemManager's settings provider calls
         * this for each project.
         */
        fun getInstance(project: Project): SwiftPackageManagerSettings = ServiceManager.getService(project, SwiftPackageManagerSettings::class.java)
    }
}
