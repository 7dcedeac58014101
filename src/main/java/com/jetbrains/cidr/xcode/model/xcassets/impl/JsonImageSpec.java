/*
 * Wraps one image object from an asset catalog's JSON as an image spec. Property reads go through
 * myData, a name-to-property map supplied by the caller, while edits and deletions go through
 * AssetCatalogUtils on myElement. The image file is looked up by its "filename" property in the
 * directory holding the JSON file. Display name and scale text come from the ImageSetType.
 */
package com.jetbrains.cidr.xcode.model.xcassets.impl;

import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;
import com.intellij.util.containers.hash.LinkedHashMap;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetType;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSpec;
import com.jetbrains.cidr.xcode.model.xcassets.MatchableImageSpec;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsonImageSpec implements MatchableImageSpec {
  @NotNull private final ImageSetType myType;
  /**
   * Kept in the order the caller gave, which getAllProperties exposes through its key set.
   */
  @NotNull private final LinkedHashMap<String, JsonProperty> myData;
  @NotNull private final JsonObject myElement;

  public JsonImageSpec(@NotNull ImageSetType type, @NotNull LinkedHashMap<String, JsonProperty> data, @NotNull JsonObject imageElement) {
    myType = type;
    myData = data;
    myElement = imageElement;
  }

  @Override
  @Nullable
  public String getString(@NotNull String property) {
    JsonProperty data = getProperty(property);
    if (data == null) return null;
    return AssetCatalogUtils.expressionString(data.getValue());
  }

  @Override
  public boolean getBool(@NotNull String property) {
    JsonProperty data = getProperty(property);
    // A missing property counts as false.
    return data != null && AssetCatalogUtils.expressionBool(data.getValue());
  }

  @Nullable
  public String getFilename() {
    return getString("filename");
  }

  @Override
  @NotNull
  public String getDisplayName() {
    return myType.getDisplayName(this);
  }

  @Override
  @NotNull
  public String getAuxInfo() {
    return myType.getScaleString(this);
  }

  @Override
  public boolean hasProperty(@NotNull String property) {
    return getProperty(property) != null;
  }

  @Override
  public boolean isUnassigned() {
    return getBool("unassigned");
  }

  @Override
  @Nullable
  public PsiFile findFile() {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    String filename = getFilename();
    PsiDirectory directory = getDirectory();
    // Returns null when there is no "filename" property or when the element is no longer valid.
    return filename == null || directory == null ? null : directory.findFile(filename);
  }

  @Nullable
  private PsiDirectory getDirectory() {
    // The directory is the parent of the JSON file that contains the element, so an image file is
    // looked up next to that JSON file.
    return myElement.isValid() ? myElement.getContainingFile().getParent() : null;
  }

  @Override
  public boolean processImageSpecs(@NotNull Processor<ImageSpec> processor) {
    return processor.process(this);
  }

  /**
   * Removes the JSON object only when it is marked "unassigned".
   */
  @Override
  public void deleteIfNotUsed() {
    if (isUnassigned()) {
      AssetCatalogUtils.deleteObject(myElement);
    }
  }

  @Nullable
  private JsonProperty getProperty(String property) {
    return myData.get(property);
  }

  public Collection<String> getAllProperties() {
    return myData.keySet();
  }

  /**
   * An already unassigned spec is left alone. Otherwise an entry whose file is missing is deleted
   * outright, and one whose file exists is kept but marked "unassigned", so the file stays
   * referenced.
   */
  public void detach() {
    if (isUnassigned()) return;

    if (findFile() == null) {
      AssetCatalogUtils.deleteObject(myElement);
    }
    else {
      AssetCatalogUtils.setProperty(myElement, "unassigned", true);
    }
  }

  @Override
  @NotNull
  public Pair<PsiDirectory, String> getFileInfo(@NotNull PsiFile file, boolean forceNewIfExists) {
    PsiDirectory directory = getDirectory();
    OCLog.LOG.assertTrue(directory != null);

    PsiFile currentFile = findFile();
    String newName = file.getName();
    PsiFile existingFile = directory.findFile(newName);
    // A taken name is kept only when it belongs to the file being assigned or to this spec's
    // current file, unless forceNewIfExists is set. Example: assigning "a.png" while some other
    // file "a.png" is in the directory yields a new name built from "a" and "png" that has no file
    // on disk.
    if (existingFile != null && (forceNewIfExists || (existingFile != file && existingFile != currentFile))) {
      String prefix = FileUtilRt.getNameWithoutExtension(newName);
      String extension = FileUtilRt.getExtension(newName);

      // The name search checks the real folder on disk, not the PSI tree.
      File folder = new File(directory.getVirtualFile().getPath());
      File nonexistentFile = FileUtil.findSequentNonexistentFile(folder, prefix, extension);

      newName = nonexistentFile.getName();
    }
    return Pair.create(directory, newName);
  }

  @Override
  public void setFile(@Nullable PsiFile newFile) {
    // A new file must be in the same directory as the JSON, because only its name is stored.
    OCLog.LOG.assertTrue(newFile == null || getDirectory() == newFile.getParent());
    // Clearing the file of an unassigned entry deletes the entry, and in all other cases the
    // "filename" property is set, with null passed when the file is cleared.
    if (newFile == null && isUnassigned()) {
      deleteIfNotUsed();
    }
    else {
      AssetCatalogUtils.setProperty(myElement, "filename", newFile == null ? null : newFile.getName());
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    JsonImageSpec spec = (JsonImageSpec)o;

    // Identity is the set type plus the JSON object, and myData is not compared.
    if (!myType.equals(spec.myType)) return false;
    if (!myElement.equals(spec.myElement)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myType.hashCode();
    result = 31 * result + myElement.hashCode();
    return result;
  }

  @NonNls
  @Override
  public String toString() {
    return "JsonImageSpec(" + getDisplayName() + ", " + getAuxInfo() +  ")";
  }
}
