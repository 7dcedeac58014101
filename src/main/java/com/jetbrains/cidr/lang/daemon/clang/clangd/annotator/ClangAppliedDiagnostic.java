/*
 * Records, for one file, which clangd diagnostic and editor annotation stand behind each
 * highlight, so a later pass can find them again by highlight. The map lives in the file's user
 * data under one key: clearDiagnostics must install a fresh map before putDiagnostic adds to it,
 * and entries are keyed by a ClangHighlightKey built from the highlight.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.Annotation;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangAppliedDiagnostic {
  /**
   * User-data key holding the file's highlight-to-diagnostic map.
   */
  static final Key<Map<ClangHighlightKey, ClangAppliedDiagnostic>> CLANGD_ANNOTATIONS = Key.create("CLANGD_ANNOTATIONS");

  @NotNull
  public final ClangDiagnostic diagnostic;
  @NotNull
  public final Annotation annotation;

  static void clearDiagnostics(@Nullable final UserDataHolder sessionFile) {
    if (sessionFile != null) {
      // Replaces any earlier map instead of emptying it, so a holder of the old map keeps its
      // entries.
      sessionFile.putUserData(CLANGD_ANNOTATIONS, new HashMap<>());
    }
  }

  static void putDiagnostic(@Nullable final UserDataHolder sessionFile,
                            @NotNull final HighlightInfo highlight,
                            @Nullable final ClangDiagnostic diagnostic,
                            @Nullable final Annotation annotation) {
    // Any missing piece makes the call a no-op, so highlights without a clangd diagnostic are
    // never recorded.
    if (sessionFile == null || diagnostic == null || annotation == null) {
      return;
    }

    final Map<ClangHighlightKey, ClangAppliedDiagnostic> sessionMap = sessionFile.getUserData(CLANGD_ANNOTATIONS);
    // With assertions off, a file never cleared would throw a NullPointerException here instead.
    assert sessionMap != null : "Forgot to call clear session map?";
    sessionMap.put(new ClangHighlightKey(highlight), new ClangAppliedDiagnostic(diagnostic, annotation));
  }

  public ClangAppliedDiagnostic(@NotNull ClangDiagnostic diagnostic, @NotNull Annotation annotation) {
    this.diagnostic = diagnostic;
    this.annotation = annotation;
  }
}
