package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.psi.PsiReference;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

/**
 * Told whether a reference was resolved through clangd.
 */
public interface ClangdClientsListener {
  Topic<ClangdClientsListener> TOPIC = new Topic<>(ClangdClientsListener.class.getSimpleName(), ClangdClientsListener.class);

  default void onResolveViaClangd(@NotNull PsiReference reference) {
  }

  default void onResolveViaClangdFailed(@NotNull PsiReference reference) {
  }

  /** The reference was resolved without asking clangd. */
  default void onResolveViaClangdAvoided(@NotNull PsiReference reference) {
  }
}
