/*
 * Shared helpers for the Makefile external system. They hold the system id, the recognised
 * makefile names and lookups of linked project settings. They also report task progress events and
 * link a file as a new Makefile project. reportEventStart must be called before reportEventFinish,
 * because the returned EventData carries the id, descriptor and start event that the finish event
 * reuses, so the listener can pair the two. The top-level ID, getID and MAKEFILE_NAMES at the end
 * expose the object's values to callers that import top-level names.
 */
package com.jetbrains.cidr.cpp.makefile

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureResultImpl
import com.intellij.openapi.externalSystem.model.task.event.SuccessResultImpl
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptor
import com.intellij.openapi.externalSystem.model.task.event.TaskOperationDescriptorImpl
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode
import com.intellij.openapi.externalSystem.service.project.manage.ExternalProjectsManagerImpl
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.text.DateFormatUtil
import com.jetbrains.cidr.cpp.makefile.settings.MakefileProjectSettings
import com.jetbrains.cidr.cpp.makefile.settings.MakefileSettings
import java.util.UUID
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object MakefileUtil {
    private val LOGGER = Logger.getInstance(MakefileUtil::class.java)

    @JvmField
    val ID = ProjectSystemId("Makefile", MakefileBundle.message("external.system.name"))

    @JvmField
    val MAKEFILE_NAMES = listOf("GNUmakefile", "makefile", "Makefile")

    /**
     * Set form of MAKEFILE_NAMES, built with the file-path set factory, for membership checks on
     * file names.
     */
    @JvmField
    val MAKEFILE_NAMES_SET = CollectionFactory.createFilePathSet(MAKEFILE_NAMES)

    @JvmStatic
    fun reportEventStart(eventPrefix: String,
                         taskId: ExternalSystemTaskId,
                         listener: ExternalSystemTaskNotificationListener): EventData {
        // A random UUID suffix keeps ids distinct when the same prefix is reported more than once,
        // giving ids shaped like "<prefix>:<uuid>".
        val eventId = "$eventPrefix:${UUID.randomUUID()}"
        // The prefix picks both the bundle key and the hint string; for a prefix "load" they are
        // "load.task.display.name" and "config-load", so every prefix used needs a matching bundle
        // entry.
        val taskDescriptor = TaskOperationDescriptorImpl(MakefileBundle.message("$eventPrefix.task.display.name"),
                System.currentTimeMillis(), "config-$eventPrefix")
        // A null parent id makes this a top-level event in the listener's tree.
        val startEvent = ExternalSystemStartEventImpl(eventId, null, taskDescriptor)
        listener.onStatusChange(ExternalSystemTaskExecutionEvent(taskId, startEvent))
        LOGGER.debug {
            "Makefile $eventPrefix started at: ${DateFormatUtil.formatTimeWithSeconds(taskDescriptor.eventTime)} id: $eventId"
        }
        // Callers must keep this value and pass it to reportEventFinish.
        return EventData(eventPrefix, eventId, taskDescriptor, startEvent)
    }

    @JvmStatic
    fun reportEventFinish(fail: Boolean,
                          startEventData: EventData,
                          taskId: ExternalSystemTaskId,
                          listener: ExternalSystemTaskNotificationListener) {
        // The result spans from the start event's time to now; a failure carries an empty failure
        // list, so no cause reaches the listener.
        val eventResult = if (fail)
            FailureResultImpl(startEventData.startEvent.eventTime, System.currentTimeMillis(), emptyList())
        else
            SuccessResultImpl(startEventData.startEvent.eventTime, System.currentTimeMillis(), true)

        // Reusing the start event's id and descriptor is what lets the listener close the matching
        // start event.
        val finishEvent = ExternalSystemFinishEventImpl(startEventData.id, null, startEventData.descriptor, eventResult)
        listener.onStatusChange(ExternalSystemTaskExecutionEvent(taskId, finishEvent))
        // The logged outcome is read from the result's runtime type rather than from the fail
        // flag.
        LOGGER.debug {
            """Makefile ${startEventData.prefix} finished at: ${DateFormatUtil.formatTimeWithSeconds(eventResult.endTime)} id: ${startEventData.id}
        |result: ${if (eventResult is SuccessResultImpl) "success" else "failure"}
      """.trimMargin()
        }
    }

    /**
     * Each entry is cast, so a linked settings object of any other type would throw
     * ClassCastException here.
     */
    @JvmStatic
    fun linkedProjectSettings(project: Project): Collection<MakefileProjectSettings> =
        MakefileSettings.getInstance(project).getLinkedProjectsSettings().map { it as MakefileProjectSettings }

    /**
     * The nullable cast yields null when no project is linked at projectPath.
     */
    @JvmStatic
    fun linkedProjectSettings(project: Project, projectPath: String): MakefileProjectSettings? =
        MakefileSettings.getInstance(project).getLinkedProjectSettings(projectPath) as MakefileProjectSettings?

    @JvmStatic
    fun linkMakefileProject(project: Project, projectPath: VirtualFile) {
        // Starts from default settings with only the external path set to the file's VFS path.
        val settings = MakefileProjectSettings.default().apply { externalProjectPath = projectPath.path }
        if (!ApplicationManager.getApplication().isUnitTestMode) {
            // Skipped in unit test mode, so tests keep the project's default storage.
            ExternalProjectsManagerImpl.getInstance(project).setStoreExternally(true)
        }
        LOGGER.info("Opening Makefile \"${project.name}\" project")
        val resultListener = Consumer<Boolean> { result ->
            LOGGER.debug("Opening Makefile \"${project.name}\" project ${if (result) "finished successfully!" else "failed!"}")
        }
        // The workspace is initialized from the IO file before linking begins, so it is ready
        // before the link runs.
        MakefileWorkspace.getInstance(project).initialize(VfsUtilCore.virtualToIoFile(projectPath))
        // Tests link synchronously under a modal progress, so the link finishes before this
        // returns; otherwise it runs in the background and this method returns at once.
        ExternalSystemUtil.linkExternalProject(ID, settings, project, resultListener, false,
                if (ApplicationManager.getApplication().isUnitTestMode) ProgressExecutionMode.MODAL_SYNC
                else ProgressExecutionMode.IN_BACKGROUND_ASYNC)
    }

    /**
     * Ties a finish event to its start: the prefix for logging, the event id, the descriptor and
     * the start event whose time begins the result interval.
     */
    data class EventData(val prefix: String,
                         val id: String,
                         val descriptor: TaskOperationDescriptor,
                         val startEvent: ExternalSystemStartEvent<out TaskOperationDescriptor>)

}

/** The Makefile external system's id, under the top-level name its callers import. */
val ID: ProjectSystemId
    /**
     * The JVM getter name is changed to systemId because the default getter name, getID, would
     * clash with the getID function declared below.
     */
    @JvmName("systemId") get() = MakefileUtil.ID

/**
 * Returns the same value as the ID property, for callers that need a plain function.
 */
fun getID(): ProjectSystemId = MakefileUtil.ID

/** The file names make looks for, under the top-level name its callers import. */
val MAKEFILE_NAMES: List<String>
    get() = MakefileUtil.MAKEFILE_NAMES
