/*
 * Tracks the remote clangd state of each document, keyed by its document hash. Open, parsed and
 * reparse-parameter queries go through `apply` to the workspace file for that hash. Each file is
 * created with this workspace passed to it. `onChanged` keeps a set of the hashes whose last
 * `IS_SAVED` value was not `TRUE`.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFileImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class ClangRemoteWorkspaceImpl extends AbstractClangWorkspace<RemoteWorkspaceFile> implements ClangRemoteWorkspace, WorkspaceFileListener {
  @NotNull
  private final Set<String> myUnsavedFiles = Collections.newSetFromMap(new ConcurrentHashMap<>());

  @Override
  @NotNull
  public Set<String> getUnsavedFiles() {
    // Callers get a snapshot copy, so save-state changes made after this call do not show up in
    // the returned set.
    return Collections.unmodifiableSet(new HashSet<>(myUnsavedFiles));
  }

  @Override
  public boolean isOpenedRemotely(@NotNull String docHash) {
    return apply(docHash, wf -> wf.getOrDefault(RemoteWorkspaceFile.IS_OPENED));
  }

  @Override
  public boolean isClosedRemotely(@NotNull String docHash) {
    // Reads the same `IS_OPENED` value as `isOpenedRemotely` and returns the opposite result for
    // it.
    return apply(docHash, wf -> !wf.getOrDefault(RemoteWorkspaceFile.IS_OPENED));
  }

  @Override
  public boolean isParsed(@NotNull String docHash) {
    // Only the presence of the remote compilation command key counts, not its value.
    return apply(docHash, wf -> wf.hasKey(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND));
  }

  @Override
  public ClionReparseTextDocumentParams getReparseParams(@NotNull String docHash) {
    return apply(docHash, RemoteWorkspaceFile::getReparseParams);
  }

  @NotNull
  @Override
  protected RemoteWorkspaceFile createWorkspaceFile(@NotNull String docHash) {
    return new RemoteWorkspaceFileImpl(docHash, this);
  }

  @Override
  public <T> void onChanged(@NotNull String docHash, @NotNull WorkspaceFile.Key<T> key, T newValue) {
    // Changes to any key other than `IS_SAVED` leave the unsaved set untouched.
    if (key == RemoteWorkspaceFile.IS_SAVED) {
      // `Objects.equals` treats `null` as well as `FALSE` as unsaved, so a `null` new value adds
      // the hash.
      if (Objects.equals(newValue, Boolean.TRUE)) {
        myUnsavedFiles.remove(docHash);
      } else {
        myUnsavedFiles.add(docHash);
      }
    }
  }
}
