/*
 * Keeps the project's CMake profiles in step with its CMake preset files. load reads the preset
 * schema, which loadProjectSchema caches by file timestamps, and turns each non-hidden configure
 * and build preset into a profile. It then swaps the preset-derived profiles in the workspace
 * settings on the UI thread under a write action, keeping the user's own profiles. Problems found
 * along the way are gathered in one list, published to PresetProblemReportingService and used to
 * pick the notifications about new or removed presets. When the presets integration setting is
 * off, load only strips the profiles that came from presets.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.presets.problems.PresetProblem
import com.jetbrains.cidr.cpp.cmake.presets.problems.PresetProblemReportingService
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

/**
 * One instance exists per project, so the schema cache belongs to that project alone.
 */
@Service(Service.Level.PROJECT)
class CMakePresetLoader(private val project: Project) {

  /**
   * Holds the last schema read; it is read and written only inside the synchronized block of
   * loadProjectSchema.
   */
  private var schemaInternal: Schema? = null

  /**
   * The cached schema is reused only while the timestamps recorded in it match the current preset
   * files; any change reloads the schema and replaces the cache. Locking on this service stops
   * concurrent callers from loading or storing at the same time.
   */
  fun loadProjectSchema(): Schema = synchronized(this) {
    (schemaInternal?.takeIf { it.timestamps == Schema.getProjectPresetFilesTimestamps(project) }
     ?: Schema.loadForProject(project)).also { schemaInternal = it }
  }

  @JvmOverloads
  fun load(ignoreReload: Boolean = false) {
    if (!AdvancedSettings.getBoolean("cmake.enable.cmake.presets.integration")) {
      val settings = project.service<CMakeWorkspace>().settings
      // Presets integration is off: drop profiles that were imported from presets
      if (ApplicationManager.getApplication().runReadAction(Computable { settings.profiles.any { it.fromPreset } })) {
        invokeAndWaitIfNeeded {
          // The project may be disposed by the time the UI thread runs this, in which case the
          // settings are left alone.
          if (!project.isDisposed) {
            ApplicationManager.getApplication().runWriteAction(Computable {
              settings.profiles = settings.profiles.filterNot { it.fromPreset }
            })
          }
        }
      }
      return
    }

    val problems = mutableListOf<PresetProblem>()
    val presets = try {
      val schema = loadProjectSchema()
      // Configure presets come before build presets, and that order carries through to the stored
      // profiles.
      schema.configurePresetsMap.values.toList() + schema.buildPresetsMap.values.toList()
    }
    catch (e: Exception) {
      // A missing presets file is normal and is only logged; a parse error becomes a visible
      // problem; anything else is logged as a warning. In every case loading continues with no
      // presets, so the preset profiles already present are removed below.
      when (e) {
        is NoPresetFilesException -> LOG.info("CMake presets files do not exist")
        is FileParsingException -> problems.addReported { e.asProblem(project) }
        else -> LOG.warn("Preset schema cannot be read because of ", e)
      }
      emptyList()
    }

    // Only presets with hidden set to true are skipped; a null hidden counts as visible. A preset
    // that fails to convert is dropped on its own, and the rest still load.
    val profilesFromPresets = presets.filterNot { it.hidden == true }.mapNotNull {
      try {
        it to it.toCMakeProfile()
      }
      catch (e: InvalidPresetException) {
        problems.addReported { e.asProblem(project) }
        null
      }
      catch (e: Exception) {
        LOG.warn("Preset ${it.name} cannot be converted to profile because of ", e)
        null
      }
    }

    // Settings change on the UI thread under the write lock that applyPresets requires.
    // Notifications are built afterwards from the three lists it returns.
    invokeAndWaitIfNeeded {
      if (!project.isDisposed) {
        val (originalPresetProfiles, enabledPresetProfiles, updatedPresetProfiles) = ApplicationManager.getApplication()
          .runWriteAction(Computable { applyPresets(profilesFromPresets, problems, ignoreReload) })

        val updatedPresetProfileNames = updatedPresetProfiles.names()

        showMissingPresetsNotification(problems, enabledPresetProfiles.names(), updatedPresetProfileNames)

        showNewPresetsNotification(updatedPresetProfileNames, originalPresetProfiles.names())
      }
    }
  }

  private fun List<CMakeSettings.Profile>.names(): List<String> = map { it.name }

  /**
   * A problem is shown against its presets file, which must be found in the VFS; a file that is not
   * there (deleted meanwhile) is only logged, so the rest of the presets still load.
   */
  private fun MutableList<PresetProblem>.addReported(problem: () -> PresetProblem) {
    try {
      add(problem())
    }
    catch (e: IllegalStateException) {
      LOG.warn("Preset problem cannot be shown", e)
    }
  }

  @RequiresWriteLock
  private fun applyPresets(
    profilesFromPresets: List<Pair<Preset<*>, CMakeSettings.Profile>>,
    problems: MutableList<PresetProblem>,
    ignoreReload: Boolean
  ): Triple<List<CMakeSettings.Profile>, List<CMakeSettings.Profile>, List<CMakeSettings.Profile>> {
    val workspace = project.service<CMakeWorkspace>()
    val profilesBefore = workspace.settings.profiles
    val originalPresetProfiles = profilesBefore.filter { it.fromPreset }
    val enabledPresetProfiles = originalPresetProfiles.filter { it.enabled }
    val originalNonPresetProfileNames = profilesBefore.filterNot { it.fromPreset }.names()
    // A preset whose profile name is already taken by a user profile is reported and not imported,
    // so user profiles are not overwritten. A name shared with an older preset profile is fine,
    // because that profile is replaced.
    val conflictingUpdatedPresetProfiles = profilesFromPresets.filter { it.second.name in originalNonPresetProfileNames }
    conflictingUpdatedPresetProfiles.forEach {
      problems.addReported {
        PresetProblem(
          project = project,
          configFile = it.first.file,
          message = CLionCMakeBundle.message("preset.cannot.be.imported.cmake.profile.same.name", it.first.name)
        )
      }
    }

    // The collected list replaces whatever problems the service held from the previous load.
    project.service<PresetProblemReportingService>().problems = problems

    val enabledPresetProfileNames = enabledPresetProfiles.names()
    val conflictingNames = conflictingUpdatedPresetProfiles.map { it.second.name }
    // A preset profile stays enabled only if an enabled preset profile with the same name existed
    // before, so newly seen presets arrive disabled. For example, if Debug was enabled and Release
    // disabled, and the files now give Debug, Release and Test, only Debug is enabled.
    val profilesToLoad = profilesFromPresets.filter { it.second.name !in conflictingNames }
      .map { (_, profile) -> profile.withEnabled(profile.name in enabledPresetProfileNames) }

    // The ignore flag covers only this one assignment and is cleared right after, so later profile
    // edits still fire events.
    workspace.ignoreNextProfilesChangedEvent(ignoreReload)
    // User profiles stay ahead of all preset profiles.
    workspace.settings.profiles = profilesBefore.filterNot { it.fromPreset } + profilesToLoad
    workspace.ignoreNextProfilesChangedEvent(false)
    return Triple(originalPresetProfiles, enabledPresetProfiles, profilesToLoad)
  }

  private fun showNewPresetsNotification(updatedPresetProfileNames: List<String>, originalPresetProfileNames: List<String>) {
    // Collects the names that are new since the last load: before [A, B] and now [B, C] gives {C},
    // so the message counts 1. The action opens the CMake settings page and expires once used.
    val updateNewPresetProfileNames = updatedPresetProfileNames.subtract(originalPresetProfileNames)
    if (updateNewPresetProfileNames.isNotEmpty()) {
      val title = CLionCMakeBundle.message("notification.title.cmake.presets")
      val message = CLionCMakeBundle.message("notification.loaded.n.new.presets", updateNewPresetProfileNames.size)
      showPresetNotification(project, title, message, NotificationType.INFORMATION,
                             listOf(NotificationAction.createExpiring(
                               CLionCMakeBundle.message("notification.action.presets.view"))
                             { e, _ -> ShowSettingsUtil.getInstance().showSettingsDialog(e.project, "CMake") }
                             ))
    }
  }

  private fun showMissingPresetsNotification(
    problems: List<PresetProblem>,
    enabledPresetProfileNames: List<String>,
    updatedPresetProfileNames: List<String>
  ) {
    // Problems that carry no preset, such as a file parse error, add no names.
    val presetNamesWithProblems = problems.mapNotNull { it.preset?.name }
    // Groups the previously enabled preset profiles that were not loaded again by whether a
    // problem names their preset. The true group holds those dropped because of an error; the
    // false group holds those simply gone from the files. For example, enabled [A, B], loaded [B]
    // and a problem on A give {true=[A]}.
    val removedPresetProfileNames = enabledPresetProfileNames.subtract(updatedPresetProfileNames)
      .groupBy { it in presetNamesWithProblems }

    if (removedPresetProfileNames.isNotEmpty()) {
      val title = CLionCMakeBundle.message("notification.title.cmake.presets")
      // The show-problems action is offered only when at least one removal has a problem behind
      // it.
      showPresetNotification(project, title, getMissingPresetsMessage(removedPresetProfileNames),
                             NotificationType.WARNING,
                             removedPresetProfileNames[true]?.let { listOf(getShowProblemsAction(project)) } ?: emptyList())
    }
  }

  private fun getMissingPresetsMessage(removedPresetProfileNames: Map<Boolean, List<String>>): String {
    val errorMessage = removedPresetProfileNames[true]?.let {
      CLionCMakeBundle.message("notification.profiles.were.removed.error",
                               it.size, it.joinToString(transform = { profile -> "'$profile'" }))
    }
    val notExistMessage = removedPresetProfileNames[false]?.let {
      CLionCMakeBundle.message("notification.profiles.were.removed.not.exist",
                               it.size, it.joinToString(transform = { profile -> "'$profile'" }))
    }
    val messages = listOfNotNull(errorMessage, notExistMessage)

    // Each group quotes its names, as 'A', 'B'. When both groups are present, the two sentences
    // are joined by ". " and closed with a final period; a single sentence gets no period added.
    return messages.joinToString(separator = ". ", postfix = if (messages.size > 1) "." else "")
  }

  companion object {
    private val LOG = Logger.getInstance(CMakePresetLoader::class.java)
  }
}
