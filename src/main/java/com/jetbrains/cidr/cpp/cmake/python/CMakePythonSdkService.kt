/*
 * Tracks the project's local Python interpreter and, when a facet's configuration switches to a
 * different local interpreter, schedules a CMake reload with a cleared cache and notifies
 * application-level listeners. getPythonSdk scans loaded modules for a local PythonSdkType SDK and
 * caches it. The facet listener, registered when the service is built, compares each module's
 * current SDK against that cache while holding the service's monitor. The Startup activity fetches
 * the service when a project opens, so the listener exists before facet changes arrive.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.facet.Facet
import com.intellij.facet.FacetManager
import com.intellij.facet.FacetManagerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Ref
import com.intellij.util.ThreeState
import com.intellij.util.messages.Topic
import com.jetbrains.cidr.cpp.cmake.flavor.isInitializedPlainCMakeProject
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceReloadTask
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.PythonSdkUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class CMakePythonSdkService(
        val project: Project,
        val coroutineScope: CoroutineScope
) {
    companion object {
        private val LOG = logger<CMakePythonSdkService>()

        /**
         * Subscribers on the application message bus get onChange only after a reload has been
         * scheduled, not on every cache update.
         */
        interface Listener {
            companion object {
                @Topic.AppLevel
                val TOPIC: Topic<Listener> = Topic(Listener::class.java, Topic.BroadcastDirection.NONE)
            }

            fun onChange()
        }

        /**
         * Returns the first qualifying SDK in module order, or null when no loaded module has a
         * local SDK of PythonSdkType, for example when only remote interpreters are configured.
         */
        private suspend fun findLocalPythonSdk(project: Project): Sdk? = readAction {
            for (module in ProjectUtil.getModules(project)) {
                if (module.isLoaded) {
                    val sdk = PythonSdkUtil.findPythonSdk(module)

                    if (sdk != null && !PythonSdkUtil.isRemote(sdk) && sdk.sdkType is PythonSdkType) {
                        return@readAction sdk
                    }
                }
            }

            return@readAction null
        }

        fun getInstance(project: Project): CMakePythonSdkService = project.service()
    }

    suspend fun getPythonSdk(): Sdk? {
        // Replaces the cache on every call, even with null, so later facet comparisons run against
        // the latest scan.
        lastPythonSdk = Ref.create(findLocalPythonSdk(project))

        return lastPythonSdk.get()
    }

    init {
        project.messageBus.connect().subscribe(FacetManager.FACETS_TOPIC, object : FacetManagerListener {
            override fun facetConfigurationChanged(facet: Facet<*>) {
                // Each facet change launches its own coroutine off the calling thread, so several
                // checks can run concurrently.
                coroutineScope.launch(Dispatchers.Default) {
                    val currentPythonSdk = readAction {
                        PythonSdkUtil.findPythonSdk(facet.module)
                    }

                    // Locking on the service makes the compare-and-update of the cache a single
                    // step across those concurrent coroutines.
                    synchronized(this@CMakePythonSdkService) {
                        // lastPythonSdk is lateinit and stays unset until getPythonSdk or an
                        // earlier change assigns it, so it is checked before being read.
                        if (::lastPythonSdk.isInitialized && lastPythonSdk.get() == currentPythonSdk) {
                            return@launch
                        }
                        // Only local interpreter changes are tracked
                        if (!PythonSdkUtil.isRemote(currentPythonSdk)) {
                            lastPythonSdk = Ref.create(currentPythonSdk)
                        }
                    }

                    if (!PythonSdkUtil.isRemote(currentPythonSdk)) {
                        // A reload needs all three conditions: the advanced setting enabled, an
                        // initialized plain CMake project, and pythonState equal to YES; otherwise
                        // only the cache changes.
                        if (AdvancedSettings.getBoolean("cmake.python.propagate.interpreter")) {
                            if (project.isInitializedPlainCMakeProject) {
                                if (CMakePythonSettingsService.getInstance(project).pythonState == ThreeState.YES) {
                                    LOG.info("Scheduling reload CMake after Python interpreter change")
                                    CMakeWorkspace.getInstance(project).scheduleReload(CMakeWorkspaceReloadTask.clearCache())

                                    ApplicationManager.getApplication().messageBus.syncPublisher(Listener.TOPIC).onChange()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    class Startup : ProjectActivity {
        /**
         * The empty let discards the service; the call only forces its construction and thus the
         * listener registration.
         */
        override suspend fun execute(project: Project) = getInstance(project).let {}
    }

    /**
     * Wrapping the SDK in a Ref lets a cached null be told apart from an unset cache.
     */
    private lateinit var lastPythonSdk: Ref<Sdk?>
}
