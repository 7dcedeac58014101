/*
 * Finds the clang-format configuration text that applies to a code file and turns it into code
 * style settings. getContent first climbs from an injected fragment to its host file on the local
 * file system via getAnchorFile. It then reads a per-file cached value that asks the applicable
 * provider for the YAML text. Failures come back as strings starting with "# Error:" rather than
 * null, and isErrorContent and getClangFormatConfigurationContentAsYamlIfCan filter them out.
 * applySettings parses the text as YAML PSI and hands its key/value pairs to the provider, while
 * fireClangFormatChanged bumps the shared tracker so every cached content value is recomputed.
 */
package com.jetbrains.clangFormat;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyKey;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.clangFormat.components.ClangFormatModificationTracker;
import com.jetbrains.clangFormat.messages.ClangFormatBundle;
import com.jetbrains.clangFormat.settings.ClangFormatSettings;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.yaml.YAMLFileType;
import org.jetbrains.yaml.psi.YAMLKeyValue;
import org.jetbrains.yaml.psi.YamlRecursivePsiElementVisitor;

public final class ClangFormatUtils {
  /**
   * Lazily attaches one CachedValue to each anchor PsiFile. Its only dependency is
   * ClangFormatModificationTracker, so the text is recomputed after fireClangFormatChanged
   * increments that tracker, not when the code file itself is edited.
   */
  private static final NotNullLazyKey<CachedValue<String>, PsiFile> CLANG_FORMAT_CONTENT =
    NotNullLazyKey.create("CLANG_FORMAT_CONTENT", file -> {
      PsiFile source = file;
      Project project = source.getProject();
      return CachedValuesManager.getManager(project).createCachedValue(() -> {
        VirtualFile vfCodeFile = source.getVirtualFile();
        final ClangFormatChangeSettingsProvider provider = findApplicableClangFormatProvider(source);
        // A missing provider yields "# Error: has no provider" and an inactive one yields "#
        // Error: not active". Both carry the prefix that isErrorContent checks, while the text
        // from an active provider is cached as returned.
        return CachedValueProvider.Result.create(
          provider == null
          ? "# Error: has no provider"
          : provider.isActive(source.getProject(), source.getFileType())
            ? provider.findClangFormatContent(project, vfCodeFile)
            : "# Error: not active",
          ClangFormatModificationTracker.getInstance()
        );
      }, false);
    });

  @NotNull
  public static String getContent(@NotNull PsiFile codeFile) {
    PsiFile file = getAnchorFile(codeFile);
    // When no anchor exists, for example for a file outside the local file system, an error string
    // naming the virtual file path is built on every call and is not cached.
    final String s = file != null 
                     ? CLANG_FORMAT_CONTENT.getValue(file).getValue()
                     : "# Error: " + codeFile.getViewProvider().getVirtualFile().getPath() + " without local context";
    return s;
  }

  @Contract(pure = true)
  public static boolean isErrorContent(@NotNull String clangFormatConfigurationContentAsYaml) {
    // Any text beginning with this exact prefix counts as an error, whether it was built here or
    // returned by a provider.
    return clangFormatConfigurationContentAsYaml.startsWith("# Error:");
  }

  @Nullable
  public static String getClangFormatConfigurationContentAsYamlIfCan(@NotNull PsiFile codeFile) {
    final String clangFormatConfigurationContentAsYaml = getContent(codeFile);
    return isErrorContent(clangFormatConfigurationContentAsYaml) ? null : clangFormatConfigurationContentAsYaml;
  }

  @NotNull
  public static LightVirtualFile getActualClangFormatOptionsFile(@NotNull String clangFormatConfigurationContentAsYaml,
                                                                 @NotNull String clangFormatOptionsTitle) {
    // The in-memory file is read-only and typed as YAML, so the PSI that applySettings builds from
    // it is a YAML tree its visitor can walk.
    LightVirtualFile cfOptions = new LightVirtualFile(ClangFormatBundle.message("cf.title.actual.clang.format", clangFormatOptionsTitle),
                                                      YAMLFileType.YML, clangFormatConfigurationContentAsYaml);
    cfOptions.setWritable(false);
    return cfOptions;
  }

  @Nullable
  public static ClangFormatChangeSettingsProvider findApplicableClangFormatProvider(@NotNull PsiFile source) {
    // A disposed project gets no provider, which the cached content turns into "# Error: has no
    // provider".
    if (source.getProject().isDisposed()) {
      return null;
    }

    Application application = ApplicationManager.getApplication();
    // In unit test mode the lookup returns null unless a test has called
    // setFindClangFormatProviderInTest(true).
    if (application.isUnitTestMode()) {
      if (!canFindClangFormatProviderInTest()) return null;
    }

    final ClangFormatChangeSettingsProvider provider =
      ClangFormatChangeSettingsProvider.findApplicableFormatProvider(source.getProject(),
                                                                     source.getFileType());
    return provider;
  }

  @Nullable
  public static ClangFormatChangeSettingsProvider findActiveClangFormatProvider(@NotNull PsiFile source) {
    ClangFormatChangeSettingsProvider provider = findApplicableClangFormatProvider(source);
    return provider != null && provider.isActive(source.getProject(), source.getFileType()) ? provider : null;
  }

  /**
   * Static and shared by every project in the JVM, default false; it only matters in unit test
   * mode.
   */
  private static boolean ourFindClangFormatProviderInTest = false; 
  @Contract(pure = true)
  private static boolean canFindClangFormatProviderInTest() {
    return ourFindClangFormatProviderInTest;
  }

  public static void setFindClangFormatProviderInTest(boolean canFind) {
    ourFindClangFormatProviderInTest = canFind;
  }

  public static void fireClangFormatChanged(@NotNull Project project) {
    // The tracker is bumped before listeners are told, so any listener that re-reads content sees
    // the recomputed text rather than the stale cache.
    ClangFormatModificationTracker.getInstance().incModificationCount();
    CodeStyleSettingsManager.getInstance(project).fireCodeStyleSettingsChanged(null);
  }

  public static boolean applySettings(@NotNull ClangFormatChangeSettingsProvider changeSettingsProvider,
                                      @NotNull TransientCodeStyleSettings settings,
                                      @NotNull String clangFormatConfigurationContentAsYaml,
                                      @NotNull String fileName) {
    PsiFile code = settings.getPsiFile();
    // Wraps the YAML text in a light file and asks the file manager for its PSI; if no PSI is
    // produced, nothing is applied and false is returned.
    PsiFile clangFormat = ((PsiManagerEx)code.getManager()).getFileManager().
      findFile(getActualClangFormatOptionsFile(clangFormatConfigurationContentAsYaml, fileName));
    boolean isModified = false;
    if (clangFormat != null) {
      final ClangFormatSettings cf = settings.getCustomSettings(ClangFormatSettings.class);
      // Pairs are collected and applied only while clang-format is enabled, but the source URL
      // below is refreshed either way.
      if (cf.ENABLED) {
        Map<String, Object> map = new HashMap<>();
        clangFormat.accept(new YamlRecursivePsiElementVisitor() {
          @Override
          public void visitKeyValue(@NotNull YAMLKeyValue keyValue) {
            // Keys at every nesting level land in one flat map by their own key text, with raw
            // value text. When a key repeats, the later visited pair overwrites the earlier one.
            map.put(keyValue.getKeyText(), keyValue.getValueText());
            super.visitKeyValue(keyValue);
          }
        });
        isModified |= changeSettingsProvider.applyCollectedSettings(settings, map);
      }

      final VirtualFile vfClangFormatMaybeWrong = changeSettingsProvider.extractClangFormatFile(clangFormatConfigurationContentAsYaml);
      if (vfClangFormatMaybeWrong != null) {
        final String clangFormatFileURL = ClangFormatFileUtils.getClangFormatFileURL(vfClangFormatMaybeWrong);
        // Reports a modification when the URL changes, even if no collected setting changed. For
        // example, ENABLED false with a new URL still returns true.
        isModified |= !cf.SOURCE_URL.equals(clangFormatFileURL);
        cf.SOURCE_URL = clangFormatFileURL;
      }
    }

    return isModified;
  }

  public static void setClangFormatEnabled(@NotNull Project project, boolean clangFormatOn) {
    // Writes and fires only on an actual change, so repeating the current value causes no cache
    // invalidation or listener traffic.
    if (CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings.class).ENABLED !=
        clangFormatOn) {
      CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings.class)
        .ENABLED = clangFormatOn;
      fireClangFormatChanged(project);
    }
  }

  @Nullable
  public static PsiFile getAnchorFile(@NotNull PsiFile codeFile) {
    // A file whose context lies in another file, such as an injected fragment, is replaced by that
    // host file, recursively. The outermost file is accepted only if it lives on the local file
    // system; otherwise the result is null.
    PsiElement innerContext = codeFile.getContext();
    if (innerContext != null && innerContext.getContainingFile() != codeFile) {
      return getAnchorFile(innerContext.getContainingFile());
    }
    return codeFile.getViewProvider().getVirtualFile().isInLocalFileSystem()
      ? codeFile : null;
  }
}
