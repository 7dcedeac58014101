/*
 * Static helpers that keep clangd requests in step with a per-file registry of remote state.
 * Source URLs are mapped onto paths under an in-memory macros directory, and each file's macro
 * definitions are sent there as a separate document that is opened or changed by comparing them
 * with the definitions recorded in the file's shared data, and later closed. The on-methods record
 * content, save state, compile command and macros in that shared data, where the macros version
 * counter also lives, while acceptVersion checks against the recorded remote version. A Qt header
 * text is also supplied that rewrites signal and slot macros.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidChangeTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidCloseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionDidOpenTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFileRemoteProperties;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFileSharedData;
import java.util.Collections;
import java.util.List;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;

import org.eclipse.lsp4j.SymbolKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangRequestsHelper {
  private ClangRequestsHelper() {
    // Throwing here blocks instantiation even through reflection; only the static members are
    // meant for use.
    throw new AssertionError();
  }

  public static boolean isMacroFile(@NotNull ClangDaemonContext context, @NlsSafe @NotNull String url) {
    return isMacroFile(context.getUrlConverter(), url);
  }

  public static boolean isMacroFile(@NotNull ClangUrlConverter converter, @NlsSafe @NotNull String url) {
    // The URL is round-tripped through toUri and fromUri to get a plain path, and contains matches
    // the base path anywhere in it, so a Windows path with a drive prefix also counts.
    return converter.fromUri(converter.toUri(url)).contains(MACRO_PREDEFINES_BASE_PATH);
  }

  public static boolean isAllowedByGuard(@NotNull ClangDaemonContext context, @NlsSafe @NotNull String url) {
    ClangBlackList guard = context.getGuard();
    // A missing guard means no file is banned.
    return guard == null || !guard.isBanned(url);
  }

  static boolean isMacroLSPSymbolKind(@Nullable SymbolKind symbolKind) {
    // Only SymbolKind.Module is read as a macro symbol.
    return symbolKind == SymbolKind.Module;
  }

  @NlsSafe
  @NotNull
  private static final String MACRO_PREDEFINES_BASE_PATH = "/clion_clangd_inmemory_directory/macros";

  public static String getMacrosFileUrl(@NotNull ClangDaemonContext context, @NlsSafe @NotNull String initialUrl) {
    return "file://" + getMacrosFilePath(context, initialUrl);
  }

  @NlsSafe
  @NotNull
  public static String getMacrosFilePath(@NotNull ClangDaemonContext context, @NlsSafe @NotNull String initialUrl) {
    // Unacceptable URLs all map to one fixed path under the macros directory ending in
    // __wrong_url_, so they share a single macros document.
    if (!context.getUrlConverter().isAcceptable(initialUrl)) {
      return SystemInfo.isWindows ? "C:/clion_clangd_inmemory_directory/macros/__wrong_url_" : "/clion_clangd_inmemory_directory/macros/__wrong_url_";
    }
    String path = context.getUrlConverter().fromUri(context.getUrlConverter().toUri(initialUrl));
    // Example on Windows: C:/src/a.cpp drops its first colon to C/src/a.cpp and becomes
    // C:/clion_clangd_inmemory_directory/macros/C/src/a.cpp, keeping the original drive letter in
    // front.
    if (SystemInfo.isWindows && path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && path.charAt(2) == '/') {
      char disk = path.charAt(0);
      path = path.replaceFirst(":", "");
      path = disk + ":" + MACRO_PREDEFINES_BASE_PATH + (path.startsWith("/") ? path : "/" + path);
      return path;
    }
    // Example elsewhere: /home/u/a.cpp becomes
    // /clion_clangd_inmemory_directory/macros/home/u/a.cpp; a path without a leading slash gets
    // one inserted.
    return MACRO_PREDEFINES_BASE_PATH + (path.startsWith("/") ? path : "/" + path);
  }

  /**
   * Whether the path is that of an in-memory macros file (see getMacrosFilePath).
   */
  public static boolean isMacroPath(@NlsSafe @NotNull String path) {
    // The trailing slash keeps the macros directory itself from counting as a macros file.
    return path.startsWith(getMacrosParentPath() + "/");
  }

  public static String getMacrosParentPath() {
    return (SystemInfo.isWindows ? "C:" : "") + MACRO_PREDEFINES_BASE_PATH;
  }

  public static String getQobjectDefsUrl() {
    return "file://" + getQobjectDefsPath();
  }

  public static String getQobjectDefsPath() {
    return getMacrosParentPath() + "/QtCore/qobjectdefs.h";
  }

  public static boolean containsQtCore(List<String> compileCommand) {
    for (String arg : compileCommand) {
      // Only the joined form -I<path> counts; an empty list yields false.
      if (arg.startsWith("-I") && arg.contains("QtCore")) return true;
    }
    return  false;
  }

  /**
   * The text first pulls in the real qobjectdefs.h via include_next, then redefines only those Qt
   * signal and slot macros already defined so they carry annotate attributes, with SIGNAL and SLOT
   * turned into stringizing macros; macro-redefined warnings are silenced only between the push
   * and pop.
   */
  public static String getQobjectDefsContent() {
    return "#include_next <qobjectdefs.h>\n" +
           "#pragma once\n" +
           "#pragma clang diagnostic push\n" +
           "#pragma clang diagnostic ignored \"-Wmacro-redefined\"\n" +
           "#define __CLION_QT_SIGNAL_ANNOTATION __attribute__((annotate(\"signal_from_qt\")))\n" +
           "#define __CLION_QT_SLOT_ANNOTATION __attribute__((annotate(\"slot_from_qt\")))\n" +
           "#ifdef signals\n" +
           "#define signals public __CLION_QT_SIGNAL_ANNOTATION\n" +
           "#endif\n" +
           "#ifdef Q_SIGNALS\n" +
           "#define Q_SIGNALS public __CLION_QT_SIGNAL_ANNOTATION\n" +
           "#endif\n" +
           "#ifdef Q_SIGNAL\n" +
           "#define Q_SIGNAL __CLION_QT_SIGNAL_ANNOTATION\n" +
           "#endif\n" +
           "#ifdef slots\n" +
           "#define slots __CLION_QT_SLOT_ANNOTATION\n" +
           "#endif\n" +
           "#ifdef Q_SLOTS\n" +
           "#define Q_SLOTS __CLION_QT_SLOT_ANNOTATION\n" +
           "#endif\n" +
           "#ifdef Q_SLOT\n" +
           "#define Q_SLOT __CLION_QT_SLOT_ANNOTATION\n" +
           "#endif\n" +
           "#ifdef SIGNAL\n" +
           "#define SIGNAL(arg) #arg\n" +
           "#endif\n" +
           "#ifdef SLOT\n" +
           "#define SLOT(arg) #arg\n" +
           "#endif\n" +
           "#pragma clang diagnostic pop\n";
  }

  /**
   * Per-file counter of the macros document version, starting at 0 so the first document sent gets
   * version 1.
   */
  private static final ClangFileSharedData.Key<Integer> REMOTE_MACROS_VERSION =
    new ClangFileSharedData.Key<>("RemoteMacrosVersion", true, () -> 0);

  /**
   * A version is sent while it is newer than the one the server has; an older one was overtaken there. A version that is
   * not the latest locally is still sent (the open of a file the daemon reparses at once).
   */
  public static boolean acceptVersion(@NotNull ClangDaemonContext context, @NotNull String url, int version) {
    // Strictly greater, so a version equal to the recorded remote one is rejected.
    return version > ClangFileRemoteProperties.REMOTE_VERSION.getValue(context.getFilesRegistry(), url, null);
  }

  public static void onContentChanged(@NotNull ClangDaemonContext context, @NotNull String url, @Nullable String content) {
    // Like the other on-methods, writes nothing when the registry holds no shared data for the
    // URL.
    putRemote(context, url, ClangFileRemoteProperties.REMOTE_CONTENT, content);
  }

  public static void onContentSaved(@NotNull ClangDaemonContext context, @NotNull String url, boolean saved) {
    putRemote(context, url, ClangFileRemoteProperties.REMOTE_IS_SAVED, saved);
  }

  public static void onCompilationCommandChanged(@NotNull ClangDaemonContext context, @NotNull String url,
                                                 @Nullable ClionReparseTextDocumentParams params) {
    putRemote(context, url, ClangFileRemoteProperties.REMOTE_COMPILATION_COMMAND, params);
  }

  public static void onMacroContentChanged(@NotNull ClangDaemonContext context, @NotNull String url, @Nullable String macros) {
    putRemote(context, url, ClangFileRemoteProperties.REMOTE_MACRO_DEFINITIONS, macros);
  }

  /**
   * Sends the macro definitions of a file as the in-memory macros file it includes: opened the first
   * time, changed when they differ from those sent last.
   */
  public static void updateMacrosFile(@NotNull ClangDaemonContext context, @NotNull ClangServer server,
                                      @NotNull String url, @NotNull String definitions) {
    String macrosUri = context.getUrlConverter().toUri(getMacrosFileUrl(context, url));
    // Definitions are compared with REMOTE_MACRO_DEFINITIONS, which this method does not write;
    // until onMacroContentChanged stores them, previous stays null and each call takes the open
    // branch. The sign of the result encodes the choice: first call yields version 1 and returns
    // -1, meaning open; a later differing set yields 2, meaning change.
    Integer newVersion = context.getFilesRegistry().apply(modifier -> {
      ClangFileSharedData data = modifier.getSharedData(url);
      if (data == null) return null;
      String previous = data.get(ClangFileRemoteProperties.REMOTE_MACRO_DEFINITIONS);
      if (definitions.equals(previous)) return null;
      int version = data.get(REMOTE_MACROS_VERSION) + 1;
      data.put(REMOTE_MACROS_VERSION, version);
      return previous == null ? -version : version;
    });
    // Null means there is no shared data or the definitions are unchanged, so nothing is sent.
    if (newVersion == null) return;
    if (newVersion < 0) {
      server.clionDidOpen(new ClionDidOpenTextDocumentParams(new TextDocumentItem(macrosUri, "cpp", -newVersion, definitions), false, null));
    }
    else {
      VersionedTextDocumentIdentifier docId = new VersionedTextDocumentIdentifier(macrosUri, newVersion);
      // A change event with text only and no range replaces the whole macros document.
      TextDocumentContentChangeEvent change = new TextDocumentContentChangeEvent(definitions);
      server.clionDidChange(new ClionDidChangeTextDocumentParams(docId, Collections.singletonList(change), false, newVersion));
    }
  }

  /**
   * Closes the in-memory macros file of a file, if one was sent.
   */
  public static void closeMacrosFile(@NotNull ClangDaemonContext context, @NotNull ClangServer server, @NotNull String url) {
    String macrosUri = context.getUrlConverter().toUri(getMacrosFileUrl(context, url));
    // Built inside the registry call so the recorded definitions and the current version are read
    // together; the recorded definitions and counter are left as they are.
    ClionDidCloseTextDocumentParams params = context.getFilesRegistry().apply(modifier -> {
      ClangFileSharedData data = modifier.getSharedData(url);
      String previous = data != null ? data.get(ClangFileRemoteProperties.REMOTE_MACRO_DEFINITIONS) : null;
      if (previous == null) return null;
      return new ClionDidCloseTextDocumentParams(new TextDocumentIdentifier(macrosUri), previous, false, data.get(REMOTE_MACROS_VERSION));
    });
    if (params != null) {
      server.clionDidClose(params);
    }
  }

  private static <T> void putRemote(@NotNull ClangDaemonContext context, @NotNull String url,
                                    @NotNull ClangFileSharedData.Key<T> key, @Nullable T value) {
    // Runs through the registry's modify so the write happens under its control; a URL without
    // shared data is silently skipped.
    context.getFilesRegistry().modify(modifier -> {
      ClangFileSharedData data = modifier.getSharedData(url);
      if (data != null) {
        data.put(key, value);
      }
    });
  }
}
