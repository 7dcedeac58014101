/*
 * Test helpers that populate clangd workspaces and a mock IDE facade with file entries, and count
 * registered macro files. The workspace overload applies each entry to its local file inside
 * modifyWithRead. It pushes the entry to the remote workspace only when the entry is marked
 * finished. The facade overload registers each entry with placeholder text and a placeholder
 * compilation command derived from its position.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRemoteWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;

import java.net.URISyntaxException;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public final class CLSTestUtils {
  public static void addFiles(
    @NotNull ClangLocalWorkspace localWs,
    @NotNull ClangRemoteWorkspace remoteWs,
    CLSAbstractFileEntry... filesEntries
  ) {
    for (CLSAbstractFileEntry fileEntry : filesEntries) {
      localWs.modifyWithRead(fileEntry.virtualFile.getUrl(), lwf -> {
        fileEntry.applyToLocal(lwf);
        // Unfinished entries update only the local workspace, which leaves local and remote
        // deliberately out of step.
        if (fileEntry.finished) {
          remoteWs.modify(lwf.getUrl(), rwf -> fileEntry.applyToRemote(lwf, rwf));
        }
      });
    }
  }

  @NotNull
  public static MockClangIdeFacade addFiles(@NotNull MockClangIdeFacade facade, CLSAbstractFileEntry... filesEntries) {
    for (int i = 0; i < filesEntries.length; i++) {
      final CLSAbstractFileEntry fileEntry = filesEntries[i];
      // Index i makes text and command differ per entry, so entry 0 gets "blabla0" and entry 1
      // gets "blabla1".
      facade.addOrReplace(new MockClangIdeFacade.FileEntry(
        fileEntry.virtualFile,
        "blabla" + i,
        fileEntry.modified,
        createDummyCompilationCommand(fileEntry.virtualFile.getPath(), i),
        null
      ));
    }
    return facade;
  }

  /**
   * Counts the local workspace's registered URLs that the URL converter identifies as macro files.
   */
  public static int howManyMacrosFiles(@NotNull ClangDaemonContext context) throws URISyntaxException {
    int counter = 0;

    for (String url : context.getLocalWorkspace().getRegisteredUrls()) {
      if (ClangRequestsHelper.isMacroFile(context.getUrlConverter(), url)) {
        counter++;
      }
    }

    return counter;
  }

  @NotNull
  private static ClangIdeFacade.ClangdCompilationCommand createDummyCompilationCommand(String path, int num) {
    ClangUtils.ClangCompilationCommand command =
      new ClangUtils.ClangCompilationCommand(path, path, "bla" + num, "bla", Collections.emptyList(), "bla" + num);
    return new ClangIdeFacade.ClangdCompilationCommand(command, UnusedIncludesInspectionMode.Off);
  }
}
