// Stand-in for the host platform's TextSearchService: finds the files holding a word through the trigram index, which this host does not build.
package com.intellij.find;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public class TextSearchService {
  private static final TextSearchService INSTANCE = new TextSearchService();

  public enum TextSearchResult { FINISHED, STOPPED, NO_TRIGRAMS }

  public static @NotNull TextSearchService getInstance() {
    return INSTANCE;
  }

  /** Without a trigram index no search is done. */
  public @NotNull TextSearchResult processFilesWithText(@NotNull String text, @NotNull Processor<? super VirtualFile> processor,
                                                        @NotNull GlobalSearchScope scope) {
    return TextSearchResult.NO_TRIGRAMS;
  }
}
