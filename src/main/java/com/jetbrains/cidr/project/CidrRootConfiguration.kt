/*
 * Keeps the roots the user marked as sources, libraries or excludes in three lists, and publishes
 * their changes on the project message bus. Every mutator edits the lists and then calls
 * changed(). That call publishes configurationChanged at once, unless a
 * mergeConfigurationChangesDuring block is running; then the change is only recorded and published
 * once, when the outermost block ends. rootsAdded and rootsRemoved are sent right away, even while
 * merging. A set of module names, guarded by the instance's monitor, records the enabled modules.
 */
package com.jetbrains.cidr.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The roots the user marked by hand as sources, libraries or excluded, and the modules whose roots
 * it manages; a change is published on [CidrRootConfigurationListener.TOPIC].
 */
@Service(Service.Level.PROJECT)
class CidrRootConfiguration(private val project: Project) {
  /**
   * The getters return these live copy-on-write lists, not snapshots, so callers see later edits
   * and can iterate while another thread writes.
   */
  private val mySourceRoots = CopyOnWriteArrayList<File>()
  private val myLibraryRoots = CopyOnWriteArrayList<File>()
  private val myExcludeRoots = CopyOnWriteArrayList<File>()
  /**
   * A plain HashSet, read and written only inside synchronized blocks on this instance in the
   * companion methods.
   */
  private val enabledModules = HashSet<String>()

  fun getSourceRoots(): List<File> = mySourceRoots

  fun getLibraryRoots(): List<File> = myLibraryRoots

  fun getExcludeRoots(): List<File> = myExcludeRoots

  /**
   * Each list is cleared and then refilled, one after another, so a reader on another thread can
   * briefly see an empty or old list. Only one configurationChanged follows, and no rootsAdded or
   * rootsRemoved is sent.
   */
  fun setRoots(sourceRoots: Collection<File>, libraryRoots: Collection<File>, excludeRoots: Collection<File>) {
    replace(mySourceRoots, sourceRoots)
    replace(myLibraryRoots, libraryRoots)
    replace(myExcludeRoots, excludeRoots)
    changed()
  }

  /**
   * configurationChanged is published even when the file was already a library root, and no
   * rootsAdded event is sent.
   */
  fun addLibraryRoot(file: VirtualFile) {
    myLibraryRoots.addIfAbsent(file.toNioPath().toFile())
    changed()
  }

  fun addExcludeRoots(files: Collection<VirtualFile>) {
    val added = files.map { it.toNioPath().toFile() }
    // addAllAbsent skips files that are already excluded, but rootsAdded still reports every file
    // in added.
    myExcludeRoots.addAllAbsent(added)
    changed()
    rootsAdded(added, RootType.EXCLUDED)
  }

  fun addExcludeRoot(file: File) {
    // Nothing is published when the file was already excluded.
    if (myExcludeRoots.addIfAbsent(file)) {
      changed()
      rootsAdded(listOf(file), RootType.EXCLUDED)
    }
  }

  /** Forgets the file as a source, library or excluded root. */
  fun removeRoot(file: File) {
    // All three removals run before the when, so the file leaves every list. If it was in several
    // lists, the reported type is EXCLUDED, then SOURCE, then LIBRARY. If it was in none, the
    // method returns without publishing.
    val source = mySourceRoots.remove(file)
    val library = myLibraryRoots.remove(file)
    val excluded = myExcludeRoots.remove(file)
    val type = when {
      excluded -> RootType.EXCLUDED
      source -> RootType.SOURCE
      library -> RootType.LIBRARY
      else -> return
    }
    changed()
    project.messageBus.syncPublisher(CidrRootConfigurationListener.TOPIC).rootsRemoved(listOf(file), type)
  }

  private fun rootsAdded(files: List<File>, type: RootType) {
    project.messageBus.syncPublisher(CidrRootConfigurationListener.TOPIC).rootsAdded(files, type)
  }

  /** The kinds of roots the user marks by hand. */
  enum class RootType { SOURCE, LIBRARY, EXCLUDED }

  /**
   * Nesting depth of the running merge blocks, and whether a change came in while that depth was
   * above zero. Both are guarded by this instance's monitor.
   */
  private var myMergeDepth = 0
  private var myMergedChanges = false

  /** Makes the changes of the action one change: listeners hear of it once, when the action ends. */
  fun mergeConfigurationChangesDuring(action: Runnable) {
    // The depth goes up before the action and down in finally, so a throwing action still ends its
    // merge. Example: the outer block sets depth 1 and the inner block 2. A change sets the flag;
    // the inner end drops to 1 and publishes nothing. The outer end drops to 0, publishes once and
    // clears the flag.
    synchronized(this) { myMergeDepth++ }
    try {
      action.run()
    }
    finally {
      val publish = synchronized(this) {
        myMergeDepth--
        val result = myMergeDepth == 0 && myMergedChanges
        if (myMergeDepth == 0) myMergedChanges = false
        result
      }
      // The event is published after the lock is released, so listeners run without this
      // instance's monitor held.
      if (publish) changed()
    }
  }

  private fun changed() {
    // Depth is checked and the flag set in one locked step, so each change is either recorded for
    // the running merge or published now.
    val merging = synchronized(this) {
      if (myMergeDepth > 0) myMergedChanges = true
      myMergeDepth > 0
    }
    if (merging) return
    project.messageBus.syncPublisher(CidrRootConfigurationListener.TOPIC).configurationChanged()
  }

  private fun replace(list: MutableList<File>, files: Collection<File>) {
    list.clear()
    list.addAll(files)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CidrRootConfiguration = project.service<CidrRootConfiguration>()

    /** Modules whose roots this configuration manages; the mark-root actions work only on them. */
    @JvmStatic
    fun setEnabledFor(module: Module, enabled: Boolean) {
      // Modules are keyed by name, so a renamed module no longer counts as enabled.
      val configuration = getInstance(module.project)
      synchronized(configuration) {
        if (enabled) configuration.enabledModules.add(module.name) else configuration.enabledModules.remove(module.name)
      }
    }

    @JvmStatic
    fun isEnabledFor(module: Module): Boolean {
      val configuration = getInstance(module.project)
      return synchronized(configuration) { module.name in configuration.enabledModules }
    }
  }
}
