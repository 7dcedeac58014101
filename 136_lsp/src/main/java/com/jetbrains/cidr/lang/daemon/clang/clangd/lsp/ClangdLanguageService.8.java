package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;
import com.intellij.psi.util.PsiModificationTracker;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.PendingParseListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;

public class ClangdLanguageService implements ClangLanguageService, PendingParseListener, PsiModificationTracker.Listener {

  // Stack traces of tracked usages, keyed by usage id
  private static class UsagesInfo {
    @NotNull
    final Map<Integer, Exception> id2Stack = new HashMap<>(12);
    /**
     * Next id to hand out.
     */
    int nextID = 0;
  }

  // Cache key for go-to-definition results: file url, file version and offset
  private static final class GotoDefinitionKey {
    /**
     * Copies url and version out of the response at construction, so the key keeps them even if
     * the response is later replaced.
     */
    private GotoDefinitionKey(@NotNull ClangParseResponse file, int offset) {
      myUrl = file.getUrl();
      myFileVersion = file.getVersion();
      myOffset = offset;
    }

    @NotNull
    private final String myUrl;
    private final int myFileVersion;
    private final int myOffset;

    /**
     * Two keys are equal only when url, file version and offset all match, so an edit that bumps
     * the version makes cached results for the old version unreachable.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GotoDefinitionKey key = (GotoDefinitionKey)o;
      return Objects.equals(myUrl, key.myUrl) && myOffset == key.myOffset && myFileVersion == key.myFileVersion;
    }

    @Override
    public int hashCode() {
      // Hashes the same three fields that equals compares, as HashMap lookups require.
      return Objects.hash(myUrl, myFileVersion, myOffset);
    }
  }
}
