/*
 * Tracks the remote state of each file URL for the clangd server and answers questions about it by
 * running small lambdas through apply on the file's RemoteWorkspaceFile. Each file created here
 * gets this workspace as its listener, so changes to a file's saved flag reach onChanged, which
 * keeps a concurrent set of unsaved URLs current.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.AbstractClangWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFileListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ClangRemoteWorkspaceImpl extends AbstractClangWorkspace<RemoteWorkspaceFile> implements ClangRemoteWorkspace, WorkspaceFileListener {
  @NotNull
  private final Set<String> myUnsavedFiles = ContainerUtil.newConcurrentSet();

  @Override
  @NotNull
  public Set<String> getUnsavedFiles() {
    // Returns a read-only snapshot copy, so later saves or edits do not alter a set a caller
    // already holds.
    return Collections.unmodifiableSet(new HashSet<>(myUnsavedFiles));
  }

  @Override
  public boolean isOpenedRemotely(@NotNull String url) {
    return apply(url, wf -> wf.getOrDefault(RemoteWorkspaceFile.IS_OPENED));
  }

  @Override
  public boolean isClosedRemotely(@NotNull String url) {
    return apply(url, wf -> !wf.getOrDefault(RemoteWorkspaceFile.IS_OPENED));
  }

  @Override
  public boolean isParsed(@NotNull String url) {
    return apply(url, wf -> wf.hasKey(RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND));
  }

  @Override
  public ClionReparseTextDocumentParams getReparseParams(@NotNull String url) {
    return apply(url, RemoteWorkspaceFile::getReparseParams);
  }

  @Override
  @NotNull
  protected RemoteWorkspaceFile createWorkspaceFile(@NotNull String url) {
    // Passing this workspace as the listener is what routes the file's key changes into onChanged.
    return new RemoteWorkspaceFileImpl(url, this);
  }

  @Override
  public <T> void onChanged(@NotNull String url, @NotNull WorkspaceFile.Key<T> key, T value) {
    // Only the saved flag is tracked; any value other than Boolean.TRUE, including null, counts as
    // unsaved.
    if (key == RemoteWorkspaceFile.IS_SAVED) {
      if (Objects.equals(value, Boolean.TRUE)) {
        myUnsavedFiles.remove(url);
      }
      else {
        myUnsavedFiles.add(url);
      }
    }
  }
}
