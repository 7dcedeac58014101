/*
 * Creates IntelliJ virtual file pointers for a workspace's source files and include search paths,
 * all parented to this object so they are disposed along with it. Every pointer made through
 * createFor or copyFor has its URL at creation recorded, so later events can tell a moved or
 * renamed file from a file that merely appeared or vanished. One listener per Purpose routes
 * pointer events to the workspace given to init; events that arrive before init are dropped. Paths
 * registered with trackSearchPath are mapped back to a new path only once their pointer's URL has
 * changed.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.openapi.vfs.pointers.VirtualFilePointerListener
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager

import java.util.Collections
import java.util.IdentityHashMap

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.VisibleForTesting

@ApiStatus.Internal
class OCWorkspaceFilePointers(parent: Disposable) : Disposable.Default {
  enum class Purpose {
    FOR_SOURCES,
    FOR_INCLUDES,
  }

  private val sourcesListener = OCWorkspaceFilePointerListener(Purpose.FOR_SOURCES, this)
  private val includesListener = OCWorkspaceFilePointerListener(Purpose.FOR_INCLUDES, this)

  private val manager by lazy(LazyThreadSafetyMode.PUBLICATION) {
    VirtualFilePointerManager.getInstance()
  }

  private val searchPaths = HashMap<String, TrackedSearchPath>()
  /**
   * Keyed by pointer identity, so two pointers with equal URLs each keep their own creation URL.
   */
  private val initialUrls = Collections.synchronizedMap(IdentityHashMap<VirtualFilePointer, String>())
  @Volatile
  private var workspace: OCWorkspaceImpl? = null

  init {
    Disposer.register(parent, this)
  }

  internal fun init(workspace: OCWorkspaceImpl) {
    this.workspace = workspace
  }

  internal fun trackSearchPath(path: String) {
    searchPaths.getOrPut(path) {
      val url = VfsUtilCore.pathToUrl(path)
      val pointer = createFor(url, Purpose.FOR_INCLUDES)
      TrackedSearchPath(pointer, pointer.url)
    }
  }

  /**
   * Returns the caller's own spelling unless the tracked pointer's URL differs from the URL
   * recorded when tracking began, as after a rename. Untracked paths come back unchanged.
   */
  internal fun resolveSearchPath(path: String): String {
    val searchPath = searchPaths[path] ?: return path
    val url = searchPath.pointer.url
    if (url == searchPath.initialUrl) {
      return path
    }
    return VfsUtilCore.urlToPath(url)
  }

  internal fun createFor(url: String, purpose: Purpose): VirtualFilePointer {
    if (isFileSystemRoot(url)) {
      // Any spelling of the file system root is mapped onto the real root file
      val root = ManagingFS.getInstance().roots.firstOrNull { it.url == "file:///" }
      if (root != null) {
        return runReadActionBlocking {
          rememberUrl(manager.create(root, this as Disposable, listenerFor(purpose)))
        }
      }
    }
    return runReadActionBlocking {
      rememberUrl(manager.create(url, this as Disposable, listenerFor(purpose)))
    }
  }

  internal fun createFor(file: VirtualFile, purpose: Purpose): VirtualFilePointer = runReadActionBlocking {
    rememberUrl(manager.create(file, this as Disposable, listenerFor(purpose)))
  }

  internal fun copyFor(pointer: VirtualFilePointer, purpose: Purpose): VirtualFilePointer =
    rememberUrl(manager.duplicate(pointer, this as Disposable, listenerFor(purpose)))

  /**
   * Stores the creation URL that hasChangedUrl compares against.
   */
  private fun rememberUrl(pointer: VirtualFilePointer) = pointer.also { initialUrls[pointer] = it.url }

  private fun hasChangedUrl(pointers: Array<out VirtualFilePointer>) =
    pointers.any {
      // Pointers with no recorded URL, such as the temporary ones, count as unchanged.
      val initialUrl = initialUrls[it] ?: return@any false
      initialUrl != it.url
    }

  /**
   * The pointer lives only while action runs. Its disposable is disposed in finally even if action
   * throws, and no creation URL is recorded for it.
   */
  internal fun <T> withTemporaryPointer(urlOrVirtualFile: Any, purpose: Purpose, action: (VirtualFilePointer) -> T): T {
    val disposable = Disposer.newDisposable()
    try {
      return ReadAction.compute<T, RuntimeException> {
        val pointer = if (urlOrVirtualFile is String) {
          manager.create(urlOrVirtualFile, disposable, listenerFor(purpose))
        } else {
          manager.create(urlOrVirtualFile as VirtualFile, disposable, listenerFor(purpose))
        }
        action(pointer)
      }
    } finally {
      Disposer.dispose(disposable)
    }
  }

  private fun listenerFor(purpose: Purpose) = when (purpose) {
    Purpose.FOR_SOURCES -> sourcesListener
    Purpose.FOR_INCLUDES -> includesListener
  }

  private class OCWorkspaceFilePointerListener(
    private val purpose: Purpose,
    private val owner: OCWorkspaceFilePointers,
  ) : VirtualFilePointerListener {
    /**
     * Sets the workspace does not own only fire events. Source changes refresh the given pointers.
     * Include changes trigger a refresh only when some pointer's URL has moved; otherwise they
     * just fire events.
     */
    override fun validityChanged(pointers: Array<out VirtualFilePointer>) {
      val workspace = owner.workspace ?: return
      // Diff flags: 2 for sources, 4 for includes
      val diff = if (purpose == Purpose.FOR_SOURCES) 2 else 4

      if (!workspace.owns(owner)) {
        workspace.fireEvents(diff)
      } else if (purpose == Purpose.FOR_SOURCES) {
        workspace.refreshSources(owner, pointers, diff)
      } else {
        if (owner.hasChangedUrl(pointers)) {
          workspace.refreshIncludes(owner, diff)
        } else {
          workspace.fireEvents(diff)
        }
      }
    }
  }

  private class TrackedSearchPath(val pointer: VirtualFilePointer, val initialUrl: String)

  companion object {
    @VisibleForTesting
    fun isFileSystemRoot(url: String): Boolean {
      if (!url.startsWith("file://")) {
        return false
      }
      val path = FileUtilRt.toSystemIndependentName(url.removePrefix("file://"))
      if (path.isEmpty()) {
        return false
      }
      // The path may only consist of "/" and "./" segments
      var index: Int = 0
      while (index < path.length) {
        val ch = path[index++]
        val nextCh = if (index < path.length) path[index] else null
        if (
          nextCh != null &&
          (ch != '/' || nextCh != '/') &&
          (ch != '/' || nextCh != '.') &&
          (ch != '.' || nextCh != '/')
        ) {
          return false
        }
      }
      return true
    }
  }
}
