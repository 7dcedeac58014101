/*
 * Holds an image set's type and directory and lazily builds the entry list that ImageSet works
 * from. Subclasses supply readContents, detach and addSpecs. getEntries reads the contents once
 * under a read action and passes them to allImageSpecs. That method keeps the assigned entries in
 * order and gathers unassigned specs, together with unreferenced png files in the directory, into
 * a single variant appended last.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecMatch;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageSpecTemplate;
import com.jetbrains.cidr.xcode.model.xcassets.templates.ImageVariantTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ImageSetData {
  @NotNull private final ImageSetType myType;
  @NotNull private final PsiDirectory myDirectory;

  /**
   * Null until the first getEntries call, then cached, including the empty list returned for an
   * invalid directory.
   */
  @Nullable private List<ImageSetEntry> myEntries;

  public ImageSetData(@NotNull ImageSetType type, @NotNull PsiDirectory directory) {
    myType = type;
    myDirectory = directory;
  }

  @NotNull
  public PsiDirectory getDirectory() {
    return myDirectory;
  }

  @NotNull
  public ImageSetType getType() {
    return myType;
  }

  public abstract void detach(@NotNull Collection<ImageSpec> toRemove);
  public abstract void addSpecs(@NotNull Collection<ImageSpecTemplate> templates);

  @NotNull
  public List<ImageSetEntry> getEntries() {
    if (myEntries != null) return myEntries;

    myEntries = ReadAction.compute(() -> {
      final PsiDirectory dir = getDirectory();
      if (!dir.isValid()) {
        return Collections.emptyList();
      }
      return allImageSpecs(dir, readContents());
    });
    return myEntries;
  }

  @NotNull
  protected abstract List<? extends ImageSetEntry> readContents();

  @NotNull
  public static List<ImageSetEntry> allImageSpecs(@NotNull PsiDirectory directory, @NotNull List<? extends ImageSetEntry> contents) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final ArrayList<ImageSetEntry> result = new ArrayList<>();
    final List<ImageSpec> unassigned = new ArrayList<>();

    List<PsiFile> found = new ArrayList<>();
    Processor<ImageSpec> foundProcessor = spec -> {
      // findFile may return null; a null in the list matches no child file and is harmless.
      found.add(spec.findFile());
      return true;
    };

    for (ImageSetEntry item : contents) {
      item.processImageSpecs(foundProcessor);

      // Unassigned specs are taken out of the result and regrouped below rather than kept as
      // separate entries.
      if (item instanceof ImageSpec && ((ImageSpec)item).isUnassigned()) {
        unassigned.add((ImageSpec)item);
      }
      else {
        result.add(item);
      }
    }

    // image files in the directory that no entry refers to
    for (PsiElement item : directory.getChildren()) {
      if (!(item instanceof PsiFile) || found.contains(item)) continue;

      PsiFile psiFile = (PsiFile)item;
      if (isValidImage(psiFile)) {
        unassigned.add(new UnassignedImageSpec(psiFile.getName(), psiFile));
      }
    }
    // Every unassigned spec is paired with the one unassigned spec template, and they form a
    // single variant; no variant is added when there are none.
    if (!unassigned.isEmpty()) {
      final ImageVariantTemplate.Unassigned unassignedTemplate = ImageVariantTemplate.Unassigned.INSTANCE;
      ImageSpecTemplate unassignedSpecTemplate = unassignedTemplate.getImageSpecTemplate();
      final ArrayList<ImageSpecMatch> matches = new ArrayList<>();
      for (ImageSpec spec : unassigned) {
        matches.add(new ImageSpecMatch(unassignedSpecTemplate, spec));
      }
      result.add(new ImageVariant(unassignedTemplate, matches));
    }
    
    return result;
  }

  /**
   * Accepts only a valid file with a png extension, ignoring case: "icon.PNG" passes, "icon.jpg"
   * fails, and a file with no virtual file fails.
   */
  public static boolean isValidImage(@NotNull PsiFile psiFile) {
    VirtualFile file = psiFile.getVirtualFile();
    if (file == null || !file.isValid()) return false;

    String extension = file.getExtension();
    return extension != null && "png".equals(StringUtil.toLowerCase(extension));
  }
}
