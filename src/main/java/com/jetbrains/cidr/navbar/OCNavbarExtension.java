/*
 * Shapes the navigation bar for Apple projects so that paths inside frameworks and SDKs show those
 * bundles as nodes. adjustElement replaces an Xcode group with its directory, then replaces a
 * framework or SDK directory with a framework or SDK element. getParent builds the chain upward
 * from a file to its enclosing framework, and from a framework to its parent SDK or framework. An
 * SDK gets a Terminal parent, which adjustElement turns into null to end the chain. findFramework
 * and getFramework call each other, but each call starts one directory higher, so the walk always
 * ends at the file system root.
 */
package com.jetbrains.cidr.navbar;

import com.intellij.ide.navigationToolbar.AbstractNavBarModelExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.light.LightElement;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.lang.workspace.headerRoots.ExplicitFrameworksRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import gnu.trove.THashSet;

import java.io.File;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCNavbarExtension extends AbstractNavBarModelExtension {
  @Override
  public @Nullable String getPresentableText(Object object) {
    // Only file-system items get a label here; any other object yields null.
    if (object instanceof PsiFileSystemItem) {
      return ((PsiFileSystemItem)object).getName();
    }
    return null;
  }

  @Override
  public PsiElement getParent(final PsiElement psiElement) {
    final Project project = psiElement.getProject();
    if (psiElement instanceof AppleFramework) {
      return ((AppleFramework)psiElement).getParentSdkOrFrameworkItem();
    }
    else if (psiElement instanceof SdkBarElement) {
      // SDK elements have no real parent, so a placeholder is returned and later dropped by
      // adjustElement.
      return new Terminal(psiElement);
    }
    else if (psiElement instanceof PsiFileSystemItem) {
      final VirtualFile file = ((PsiFileSystemItem)psiElement).getVirtualFile();
      final AppleFramework framework = findFramework(project, file);
      if (framework != null) {
        return framework;
      }
    }
    return null;
  }

  @Override
  public PsiElement adjustElement(final @NotNull PsiElement psiElement) {
    if (psiElement instanceof Terminal) {
      return null;
    }

    PsiElement candidate = psiElement;
    // A group node is swapped for its backing directory so that the framework and SDK checks below
    // can see it.
    if (candidate instanceof PbxGroupPsiElement) {
      candidate = ((PbxGroupPsiElement)candidate).getDirectoryPsiElement();
    }

    // The framework check runs first, so a directory that counts both as a framework and as an SDK
    // root is shown as a framework.
    if (candidate instanceof PsiDirectory) {
      final AppleFramework framework = getFramework(candidate.getProject(), ((PsiDirectory)candidate).getVirtualFile());
      if (framework != null) {
        return framework;
      }
      final SdkBarElement sdk = getSdk(candidate.getProject(), ((PsiDirectory)candidate).getVirtualFile());
      if (sdk != null) {
        return sdk;
      }
    }
    return candidate;
  }

  public static @Nullable AppleFramework findFramework(final @NotNull Project project,
                                                       final @Nullable VirtualFile file) {
    if (file == null) return null;
    // The search starts at the parent, so the file itself is never reported as its own framework.
    // This is what stops getFramework from recursing forever.
    VirtualFile node = file.getParent();
    while (node != null) {
      final AppleFramework framework = getFramework(project, node);
      if (framework != null) {
        return framework;
      }
      node = node.getParent();
    }
    return null;
  }

  private static @Nullable SdkBarElement findSdk(final @NotNull Project project,
                                                 final @Nullable VirtualFile file) {
    if (file == null) return null;
    VirtualFile node = file.getParent();
    while (node != null) {
      final SdkBarElement sdk = getSdk(project, node);
      if (sdk != null) {
        return sdk;
      }
      node = node.getParent();
    }
    return null;
  }

  private static @Nullable AppleFramework getFramework(final @NotNull Project project,
                                                       final @Nullable VirtualFile file) {
    if (file != null && AppleFileTypeManager.getInstance().isFramework(file)) {
      // A nested framework hangs under its enclosing framework, otherwise under the SDK containing
      // it, and otherwise under its plain parent directory.
      PsiFileSystemItem parentGroup = findFramework(project, file);
      if (parentGroup == null) {
        parentGroup = findSdk(project, file);
      }
      if (parentGroup == null) {
        parentGroup = PsiManager.getInstance(project).findDirectory(file.getParent());
      }
      return new RealFramework(project, file, parentGroup);
    }
    return null;
  }

  private static @Nullable SdkBarElement getSdk(final @NotNull Project project, final @Nullable VirtualFile file) {
    // The cheap name check filters out most directories before the SDK manager is queried.
    if (file != null && file.getName().endsWith(".sdk")) {
      final AppleSdk sdk = AppleSdkManager.getInstance().findSdkByRootFile(file);
      if (sdk != null) {
        return new SdkBarElement(project, sdk);
      }
    }
    return null;
  }

  @Override
  public @NotNull Collection<VirtualFile> additionalRoots(final Project project) {
    // A set is used because the metadata roots, the products directory and the Xcode base path can
    // overlap.
    final Set<VirtualFile> libRoots = new THashSet<>();
    final XcodeMetaData md = XcodeMetaData.getInstance(project);
    for (PsiFileSystemItem root : md.getAllRoots()) {
      // Explicit framework roots and invalid roots are left out, and only roots that have a
      // virtual file are added.
      if (root instanceof ExplicitFrameworksRoot) continue;
      if (!root.isValid()) continue;
      final VirtualFile vf = root.getVirtualFile();
      if (vf != null) {
        libRoots.add(vf);
      }
    }
    final LocalFileSystem fs = LocalFileSystem.getInstance();
    final File productsBuildDir = md.getDerivedProductsBuildDir();
    if (productsBuildDir != null) {
      final VirtualFile productsRoot = fs.findFileByIoFile(productsBuildDir);
      if (productsRoot != null) {
        libRoots.add(productsRoot);
      }
    }
    final VirtualFile base = fs.findFileByPath(Xcode.getBasePath());
    if (base != null) libRoots.add(base);
    return libRoots;
  }

  /**
   * A light element that acts only as a marker for the end of the parent chain and is never
   * displayed.
   */
  private static class Terminal extends LightElement {
    protected Terminal(final @NotNull PsiElement delegate) {
      super(delegate.getManager(), delegate.getLanguage());
    }

    @Override
    public String toString() {
      return "Fake terminal element";
    }
  }
}
