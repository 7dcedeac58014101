/*
 * Routes clangd-related IDE queries to the registered ClangdBridgeInterface extensions, with
 * built-in fallbacks when none is registered. Every static method reads EP_NAME.getExtensionList()
 * afresh on each call. Most methods return from inside the loop on its first pass, so only the
 * first extension answers. isClangdOnlyMode and isSupported need every extension to agree,
 * registerAnnotatorPassFactories and setParameterHints call every extension, and
 * getUnusedIncludesInspection takes the first non-null answer. Fallbacks match file extensions
 * against getFileExtensions, return fixed defaults, or build a facade directly.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ImmutableList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacade;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIdeFacadeImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerIdeFacadeImpl;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;
import com.jetbrains.cidr.lang.inspections.OCInspectionBase;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdBridge {
  public static final Key<Object> CLANG_CAN_OPEN_FILE = Key.create("ClangCanOpenFileOnResolve");
  public static final Key<Object> CLANG_DONT_CLOSE_FILE = Key.create("ClangDontCloseFileIfOpenedForResolve");

  /**
   * Every extension must report clangd-only mode; with none registered the loop never runs and the
   * result is true.
   */
  public static boolean isClangdOnlyMode() {
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      if (!bi.isClangdOnlyMode())
        return false;
    }
    return true;
  }

  public static void registerAnnotatorPassFactories(@NotNull TextEditorHighlightingPassRegistrar registrar,
                                                    int reparsingPassId,
                                                    int clangErrorsPassId) {
    // Each extension registers its factories with the same pass ids, in extension-list order.
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      bi.registerAnnotatorPassFactories(registrar, reparsingPassId, clangErrorsPassId);
    }
  }

  @NotNull
  public static ImmutableList<FileExtensionPair> getFileExtensions(@NotNull Project project) {
    // Returns on the first iteration, so only the first extension's list is used; the default list
    // applies only when none is registered.
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      return bi.getFileExtensions(project);
    }
    return CommonClangTidyUtil.getDefaultFileExtensions();
  }

  public static boolean isSupported(@NotNull Project project, @Nullable VirtualFile vf) {
    if (vf == null) {
      return false;
    }
    // When any extension exists, the extensions alone decide and all must accept vf; the
    // VirtualFileWithId and extension checks below run only when the list is empty.
    final List<ClangdBridgeInterface> exts = ClangdBridgeInterface.EP_NAME.getExtensionList();
    if (!exts.isEmpty()) {
      for (ClangdBridgeInterface bi : exts) {
        if (!bi.isSupported(vf))
          return false;
      }
      return true;
    }
    // Fallback accepts only files with an id whose extension matches a source or header extension
    // ignoring case, e.g. "H" matches a pair whose header is "h"; a file with no extension is
    // rejected.
    if (!(vf instanceof VirtualFileWithId))
      return false;
    final String ext = vf.getExtension();
    if (ext != null) {
      for (FileExtensionPair pair : getFileExtensions(project)) {
        if (ext.equalsIgnoreCase(pair.mySourceExt) ||
            ext.equalsIgnoreCase(pair.myHeaderExt))
          return true;
      }
    }
    return false;
  }

  /**
   * The fallback takes a file whose extension, in any case, is a source extension of a pair; never
   * a directory.
   */
  public static boolean isSourceFile(@NotNull Project project, @NotNull VirtualFile vf) {
    // The first extension's answer is final; the fallback below runs only when no extension is
    // registered.
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      return bi.isSourceFile(vf);
    }
    final String ext = vf.getExtension();
    if (vf.isDirectory() || ext == null) return false;
    for (FileExtensionPair pair : getFileExtensions(project)) {
      if (ext.equalsIgnoreCase(pair.mySourceExt)) return true;
    }
    return false;
  }

  public static boolean getParameterHints(@NotNull Project project) {
    // Only the first extension is read, while setParameterHints writes to every extension, so with
    // several registered this returns the first one's value; false when none exist.
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      return bi.getParameterHints(project);
    }
    return false;
  }

  public static void setParameterHints(@NotNull Project project, boolean enabled) {
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      bi.setParameterHints(project, enabled);
    }
  }

  @Nullable
  public static Class<? extends OCInspectionBase> getClazyInspection() {
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      return bi.getClazyInspection();
    }
    return null;
  }

  @Nullable
  public static Class<? extends OCInspectionBase> getUnusedIncludesInspection() {
    // Unlike the other getters, this one skips extensions that return null and keeps looking; the
    // result is null only when all return null or none exist.
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      Class<? extends OCInspectionBase> inspection = bi.getUnusedIncludesInspection();
      if (inspection != null) {
        return inspection;
      }
    }
    return null;
  }

  public static boolean isInProjectSourcesOrLibraries(@NotNull Project project, @NotNull VirtualFile vf) {
    // With no extension registered, every file counts as in project sources or libraries.
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      return bi.isInProjectSourcesOrLibraries(project, vf);
    }
    return true;
  }

  @NotNull
  public static List<SuppressIntentionAction> createSuppressActions(@NotNull PsiFile psiFile,
                                                                    @NotNull TextRange range,
                                                                    @NotNull String warningName) {
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      return bi.createSuppressActions(psiFile, range, warningName);
    }
    return Collections.emptyList();
  }

  @NotNull
  public static ClangIdeFacade createClangIdeFacade(@NotNull @NonNls String descriptor, boolean forIndexer) {
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      return bi.createClangIdeFacade(descriptor, forIndexer);
    }
    // Fallback builds the indexer facade when forIndexer is true and the regular facade otherwise,
    // both from the same descriptor.
    return forIndexer ? new ClangIndexerIdeFacadeImpl(descriptor) : new ClangIdeFacadeImpl(descriptor);
  }

  @Nullable
  public static Obfuscator getObfuscator() {
    for (ClangdBridgeInterface bi : ClangdBridgeInterface.EP_NAME.getExtensionList()) {
      return bi.createObfuscator();
    }
    return null;
  }
}
