package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.EventDispatcher
import com.intellij.util.xmlb.annotations.OptionTag
import kotlin.jvm.JvmField
import java.nio.file.Path
import java.util.EventListener

/**
 * Application-level service that stores user preferences for Natvis file loading.
 *
 * This service manages persistent settings related to how Natvis files are discovered
 * and loaded by the debugger.
 *
 * The settings are stored locally (non-roaming) in `natvis-settings.xml`.
 *
 * ### Features
 * - Automatic discovery of `.natvis` files in Visual Studio installation directories (Windows)
 * - Custom search paths for user-defined `.natvis` files
 * - Change notifications via event dispatcher
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "Natvis.Settings", storages = [Storage("natvis-settings.xml", roamingType = RoamingType.LOCAL)])
class NatvisSettings: SimplePersistentStateComponent<NatvisSettings.State>(State()) {

    companion object {
        /**
         * Lets Java callers write NatvisSettings.getInstance() without going through Companion.
         */
        @JvmStatic
        fun getInstance(): NatvisSettings {
            // Application-level service, so every caller shares one instance and one persisted
            // state.
            return service<NatvisSettings>()
        }
    }

    /**
     * Persistent state class for Natvis settings.
     *
     * @property searchPaths List of Path strings containing Natvis files (`.natvis`)
     */
    data class State(
        @OptionTag("SEARCH_PATHS")
        val searchPaths: MutableList<String> = mutableListOf(),
    ) : BaseState()

    /**
     * Whether to search for `.natvis` files in default Visual Studio installation locations (Windows).
     */
    @JvmField
    var searchInVS: Boolean = true

    /**
     * Dispatcher for notifying listeners of settings changes.
     *
     * Use [addNatvisSettingsListener] to register for notifications.
     */
    private val natvisSettingsDispatcher = EventDispatcher.create(NatvisSettingListener::class.java)!!

    /**
     * List of custom absolute search paths to directories containing Natvis files.
     * Paths are stored in the persistent state and converted to/from [Path] objects.
     */
    var searchPaths: List<Path>
        get() = state.searchPaths.map { Path.of(it) }.toList()
        set(value) {
            // This is the live persisted list. It is updated in place because State.searchPaths is
            // a val.
            val oldValue = state.searchPaths
            // Stored as absolute strings. A relative path is resolved against the process working
            // directory: with a working directory of /home/u, "natvis" becomes "/home/u/natvis".
            val newValue = value.map { it.toAbsolutePath().toString() }
            // Order matters in this comparison, so reordering counts as a change. Assigning an
            // equal list fires no notification.
            if (newValue != oldValue) {
                oldValue.clear()
                oldValue.addAll(newValue)
                // Listeners run after the list has been replaced, so they read the new paths.
                natvisSettingsDispatcher.multicaster.natvisSettingChanged()
            }
        }

    /**
     * Returns search paths as strings for UI display.
     *
     * @return list of search path strings
     */
    fun getSearchPathStrings(): List<String> = state.searchPaths.toList()

    /**
     * Registers a listener for Natvis settings changes.
     *
     * The listener will be notified when any natvis settings are modified.
     *
     * @param listener the listener to register
     * @param disposable the parent disposable for automatic cleanup
     */
    fun addNatvisSettingsListener(listener: NatvisSettingListener, disposable: Disposable) {
        // The listener is removed automatically when the disposable is disposed.
        natvisSettingsDispatcher.addListener(listener, disposable)
    }

    /**
     * Listener interface for Natvis settings changes.
     */
    interface NatvisSettingListener: EventListener {
        /**
         * Called when any Natvis setting changes.
         */
        fun natvisSettingChanged()
    }
}
