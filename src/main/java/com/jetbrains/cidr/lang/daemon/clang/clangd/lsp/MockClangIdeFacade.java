/*
 * In-memory ClangIdeFacade backed by file entries keyed by URL. Tests register entries through
 * addOrReplace; text, modified flag, compilation command and tidy config are then read from the
 * entry for the file's URL. Virtual file, document, open requests and modification counter lookups
 * return null or empty values without consulting the map.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.OpenRequestId;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MockClangIdeFacade implements ClangIdeFacade {
  /**
   * Keyed by VirtualFile.getUrl(); registering an entry for a URL already present replaces the old
   * entry.
   */
  @NotNull
  private final Map<String, FileEntry> myFileEntryMap = new HashMap<>();

  @Nullable
  @Override
  public VirtualFile getVirtualFile(@NotNull String url) {
    return null;
  }

  @Nullable
  @Override
  public Document getDocument(@NotNull VirtualFile file) {
    return null;
  }

  @NotNull
  @Override
  public List<OpenRequestId> getOpenRequests(@NotNull Project project, @NotNull VirtualFile file) {
    return Collections.emptyList();
  }

  @Override
  public boolean isModified(@NotNull VirtualFile file) {
    // The file must be registered first; for an unknown URL, get returns null and dereferencing it
    // throws NullPointerException.
    return myFileEntryMap.get(file.getUrl()).modified;
  }

  @Nullable
  @Override
  public String getText(@NotNull VirtualFile file) {
    return myFileEntryMap.get(file.getUrl()).text;
  }

  @NotNull
  public String getText(@NotNull VirtualFile file, @NotNull Document document) {
    return myFileEntryMap.get(file.getUrl()).text;
  }

  @Override
  public @Nullable ClangdCompilationCommand getCompilationCommand(@NotNull Project project, @NotNull VirtualFile file) {
    return myFileEntryMap.get(file.getUrl()).command;
  }

  @Nullable
  @Override
  public String getClangTidyConfig(@NotNull Project project, @NotNull VirtualFile file, boolean forceNullTidy) {
    // With forceNullTidy set, "-*" is returned without a map lookup, so this branch also works for
    // unregistered files.
    return forceNullTidy ? "-*" : myFileEntryMap.get(file.getUrl()).clangTidyChecks;
  }

  @Nullable
  @Override
  public Long getPsiModificationCounter(@NotNull Project project) {
    return null;
  }

  public void addOrReplace(@NotNull FileEntry file) {
    myFileEntryMap.put(file.file.getUrl(), file);
  }

  /**
   * Immutable record of the values the facade reports for one file; the clang-tidy checks may be
   * null.
   */
  public static class FileEntry {
    @NotNull
    private final VirtualFile file;
    @NotNull
    private final String text;
    private final boolean modified;
    @NotNull
    private final ClangdCompilationCommand command;
    @Nullable
    private final String clangTidyChecks;

    public FileEntry(
      @NotNull VirtualFile file,
      @NotNull String text,
      boolean modified,
      @NotNull ClangdCompilationCommand command,
      @Nullable String clangTidyChecks
    ) {
      this.file = file;
      this.text = text;
      this.modified = modified;
      this.command = command;
      this.clangTidyChecks = clangTidyChecks;
    }
  }
}
