/*
 * Entry point for asset catalog handling. Support is computed once, lazily and atomically, from
 * the Xcode version and whether an AssetCatalogProvider service is registered. getTypeByExtension
 * and changeListener assert support and delegate to the provider. getSets scans a catalog folder's
 * child directories and wraps each one that has a known image set extension and a PSI directory as
 * an ImageSet.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.model.PBXReference;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AssetCatalogSupport {
  public static final Logger LOG = Logger.getInstance(AssetCatalogSupport.class);

  /**
   * The result is cached once computed, so a provider registered after the first call is not seen.
   */
  private static final AtomicNotNullLazyValue<Boolean> ourSupported = new AtomicNotNullLazyValue<Boolean>() {
    @Override
    @NotNull
    protected Boolean compute() {
      // Asset catalogs need Xcode 5 or later and a registered provider
      final Boolean result = Xcode.getVersion().isOrGreaterThan(5) && getProvider() != null;
      return result;
    }
  };

  public static boolean isSupported() {
    return ourSupported.getValue();
  }

  /**
   * Scans the provider's types linearly and compares extensions exactly. A null ext equals no
   * extension, so null is returned.
   */
  @Nullable
  public static ImageSetType getTypeByExtension(@Nullable String ext) {
    checkSupported();
    for (ImageSetType type : getProviderChecked().getImageSetTypes()) {
      if (type.getExtension().equals(ext)) {
        return type;
      }
    }
    return null;
  }

  @NotNull
  public static PsiTreeChangeAdapter changeListener(Runnable action) {
    checkSupported();
    PsiTreeChangeAdapter listener = getProviderChecked().changeListener(action);
    return listener;
  }

  /**
   * Returns an empty list when the reference has no file, or the file is invalid or not a
   * directory. Support is asserted through getTypeByExtension for each child directory.
   */
  public static List<? extends ImageSet> getSets(@NotNull PBXReference catalogRef, @NotNull Project project) {
    final VirtualFile folder = catalogRef.findFile();
    if (folder == null || !folder.isValid() || !folder.isDirectory()) {
      return Collections.emptyList();
    }

    final PsiManager psiManager = PsiManager.getInstance(project);
    final List<ImageSet> result = new SmartList<ImageSet>();
    // Only direct children are examined. For example, a child Foo.imageset has the extension
    // "imageset" and is kept only if a type has that extension and PSI finds its directory.
    for (VirtualFile vf : folder.getChildren()) {
      if (!vf.isValid() || !vf.isDirectory()) {
        continue;
      }
      final ImageSetType imageType = getTypeByExtension(vf.getExtension());
      if (imageType == null) {
        continue;
      }

      PsiDirectory dir = psiManager.findDirectory(vf);
      if (dir == null) {
        continue;
      }
      result.add(new ImageSet(imageType, dir));
    }

    return result;
  }

  private static void checkSupported() {
    // The result is a logged assertion, and the caller goes on running after it fails.
    LOG.assertTrue(isSupported());
  }

  @NotNull
  private static AssetCatalogProvider getProviderChecked() {
    AssetCatalogProvider result = getProvider();
    LOG.assertTrue(result != null);
    return result;
  }

  @Nullable
  private static AssetCatalogProvider getProvider() {
    // Returns null when no implementation is registered as an application service.
    return ApplicationManager.getApplication().getService(AssetCatalogProvider.class);
  }

}
