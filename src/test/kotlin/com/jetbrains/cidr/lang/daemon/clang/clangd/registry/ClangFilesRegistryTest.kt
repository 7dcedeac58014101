/*
 * Exercises the clangd file registry. Each operation on a url gets the next version, and the local
 * open state follows that operation at once. The remote open state and remote version change only
 * when the operation's future completes with true. Dropping the remote state leaves the per-file
 * shared data in place.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.registry

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ClangFilesRegistryTest {
  private val url = "file:///work/a.cpp"

  @Test
  fun versionsKeepOpenStateAndRemotePropertiesFollowFinishedOperations() {
    val registry = ClangFilesRegistry(ClangUrlConverter())
    val opened = registry.apply { it.nextVersion(url, null, ClangFile.Operation.Open) }
    // The first version handed out for a new url is 2.
    assertEquals(2, opened.version)
    assertTrue(opened.isOpened)
    // The file is opened locally, but not remotely until its operation state completes.
    assertFalse(registry.isOpenedRemotely(url))

    opened.operationState.complete(true)
    assertTrue(registry.isOpenedRemotely(url))
    assertEquals(2, ClangFileRemoteProperties.REMOTE_VERSION.getValue(registry, url, null))

    val closed = registry.apply { it.nextVersion(url, null, ClangFile.Operation.Close) }
    assertEquals(3, closed.version)
    assertFalse(closed.isOpened)
    assertTrue(registry.isLatest(url, 3))
    // Only the newest version counts as latest.
    assertFalse(registry.isLatest(url, 2))
    // an operation that expects no diagnostics has its answers completed at once
    assertTrue(ClangFile.didAnswersCome(closed))

    closed.operationState.complete(false)
    assertTrue(registry.isOpenedRemotely(url), "a failed close leaves the remote state as it was")
  }

  @Test
  fun droppingRemoteStateKeepsLocalSharedData() {
    val registry = ClangFilesRegistry(ClangUrlConverter())
    val local = ClangFileSharedData.Key<String>("Local", false)
    val file = registry.apply { it.nextVersion(url, null, ClangFile.Operation.Open) }
    file.operationState.complete(true)
    registry.modify { it.getSharedData(url)!!.put(local, "kept") }

    // This clears only the remote state; the local key stored above survives it.
    registry.modify { it.dropRemoteState() }
    assertFalse(registry.isOpenedRemotely(url))
    assertEquals("kept", registry.apply { it.getSharedData(url)!!.get(local) })
  }
}
