/*
 * Static helpers for a per-source in-memory macros file that carries predefined macro text to
 * clangd. Each source URL maps to a path under a fixed base directory; its content is kept in the
 * local workspace and pushed to the server as a full-text didChange only when it differs, or
 * dropped through a delete notification. Also tells whether a URL names such a macros file and
 * whether the guard bans a URL.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;

import java.util.Collections;
import java.util.Objects;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangRequestsHelper {
  /**
   * Marker segment for macros files; isMacroFile matches it anywhere in a path and
   * getMacrosFilePath inserts it.
   */
  @NotNull private static final String MACRO_PREDEFINES_BASE_PATH = "/clion_clangd_inmemory_directory/macros";

  private ClangRequestsHelper() {
    // Holds only static helpers, so construction is refused outright.
    throw new AssertionError();
  }

  public static boolean isMacroFile(@NotNull ClangUrlConverter converter, @NotNull ClangParseResponse file) {
    return isMacroFile(converter, file.getUrl());
  }

  public static boolean isMacroFile(@NotNull ClangDaemonContext context, @NotNull String url) {
    return isMacroFile(context.getUrlConverter(), url);
  }

  public static boolean isMacroFile(@NotNull ClangUrlConverter converter, @NotNull String url) {
    // Converts through a URI to a path, the same form getMacrosFilePath starts from, before
    // matching the base path.
    String uri = converter.toUri(url);
    String path = converter.fromUri(uri);
    return path.contains(MACRO_PREDEFINES_BASE_PATH);
  }

  public static boolean isAllowedByGuard(@NotNull ClangDaemonContext context, @NotNull String url) {
    return !context.getGuard().isBanned(url);
  }

  /**
   * Only SymbolKind.Module counts as a macro symbol; null and every other kind give false.
   */
  static boolean isMacroLSPSymbolKind(@Nullable SymbolKind kind) {
    return kind == SymbolKind.Module;
  }

  public static void updateMacrosFile(@NotNull ClangDaemonContext context,
                                      @NotNull String url,
                                      @NotNull String definitions,
                                      @NotNull ClangServer server,
                                      @NotNull ClangRemoteWorkspace remoteWs) {
    String macrosFileUrl = getMacrosFileUrl(context, url);
    // Inside apply, equal definitions return null and nothing is sent; otherwise the new text is
    // stored and the next change version is returned.
    Integer newVersion = context.getLocalWorkspace().apply(macrosFileUrl, wf -> {
      String prevDefinitions = wf.get(RemoteWorkspaceFile.CONTENT);
      if (Objects.equals(prevDefinitions, definitions)) return null;
      wf.put(RemoteWorkspaceFile.CONTENT, definitions);

      return wf.nextChange();
    });

    if (newVersion != null) {
      VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier();
      docId.setUri(context.getUrlConverter().toUri(macrosFileUrl));
      docId.setVersion(newVersion);

      TextDocumentContentChangeEvent changeEvent = new TextDocumentContentChangeEvent();
      changeEvent.setText(definitions);

      // One full-text change event with no range replaces the whole document, and it is sent to
      // the server immediately.
      ClangChangeNotification.create(context, macrosFileUrl, newVersion,
                                     new DidChangeTextDocumentParams(docId, Collections.singletonList(changeEvent)), false)
        .send(server, remoteWs);
    }

  }

  @Nullable
  public static ClangDeleteNotification deleteMacrosFile(@NotNull ClangDaemonContext context,
                                                         @NotNull String url) {
    String macrosFileUrl = getMacrosFileUrl(context, url);
    // A version of zero or less is treated as nothing to delete, so null is returned; otherwise
    // the content is cleared and the next delete version is taken.
    Integer newVersion = context.getLocalWorkspace().apply(macrosFileUrl, wf -> {
      int currentVersion = wf.getVersion();
      if (currentVersion <= 0) return null;
      wf.put(RemoteWorkspaceFile.CONTENT, null);

      return wf.nextDelete();
    });

    return newVersion != null ? ClangDeleteNotification.create(context, macrosFileUrl, newVersion) : null;
  }

  static String getMacrosFileUrl(@NotNull ClangDaemonContext context, @NotNull String url) {
    return "file://" + getMacrosFilePath(context, url);
  }

  @NotNull
  static String getMacrosFilePath(@NotNull ClangDaemonContext context, @NotNull String url) {
    String path = context.getUrlConverter().fromUri(context.getUrlConverter().toUri(url));
    // Windows drive path, e.g. C:/src/a.cpp: removing the first colon gives C/src/a.cpp, which
    // gets a leading slash, and the drive is prefixed again, yielding
    // C:/clion_clangd_inmemory_directory/macros/C/src/a.cpp.
    if (SystemInfo.isWindows && path.length() > 2 && Character.isLetter(path.charAt(0)) && (path.charAt(1) == ':') && (path.charAt(2) == '/')) {
      char driveLetter = path.charAt(0);
      path = path.replaceFirst(":", "");
      path = driveLetter + ":" + MACRO_PREDEFINES_BASE_PATH + (path.startsWith("/") ? path : "/" + path);
    } else {
      // Other paths are appended under the base, adding a separating slash when the path lacks
      // one.
      path = MACRO_PREDEFINES_BASE_PATH + (path.startsWith("/") ? path : "/" + path);
    }

    return path;
  }
}
