package com.jetbrains.cidr.xcode.frameworks;

import com.jetbrains.cidr.xcode.Dictionary;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * A file type of Xcode's specifications ({@code Type = FileType} entries), e.g. {@code sourcecode.c.objc} for .m files;
 * a type may be based on another one, whose properties it inherits.
 */
public class AppleFileType {
  @NotNull private final Dictionary mySpec;
  @Nullable private final AppleFileType myBaseType;

  public AppleFileType(@NotNull Dictionary spec, @Nullable AppleFileType baseType) {
    mySpec = spec;
    myBaseType = baseType;
  }

  @NotNull
  public String getId() {
    return mySpec.getString("Identifier", "");
  }

  @Nullable
  public AppleFileType getBaseType() {
    return myBaseType;
  }

  @NotNull
  public List<String> getExtensions() {
    List<String> extensions = mySpec.getAttributeList("Extensions", String.class, null);
    return extensions != null ? extensions : Collections.emptyList();
  }

  /**
   * The language of the type or of its base, e.g. {@code xcode.lang.objc}.
   */
  @Nullable
  public String getLanguage() {
    String language = mySpec.getString("Language");
    return language != null || myBaseType == null ? language : myBaseType.getLanguage();
  }

  public boolean isTextFile() {
    return getFlag("IsTextFile");
  }

  public boolean isHeader() {
    return getId().endsWith(".h") || getFlag("IsHeader");
  }

  private boolean getFlag(@NonNls @NotNull String key) {
    Boolean value = mySpec.getBoolean(key);
    if (value != null) return value;
    return myBaseType != null && myBaseType.getFlag(key);
  }

  @Override
  public String toString() {
    return getId();
  }

  public boolean isFrameworkWrapper() {
    return getFlag("IsFrameworkWrapper");
  }

  public boolean isLibrary() {
    return getFlag("IsLibrary");
  }

  public boolean isApplication() {
    return getFlag("IsApplication");
  }

  public boolean isExecutable() {
    return getFlag("IsExecutable");
  }

  /** Whether a copy of a file of this type is validated. */
  public boolean getValidateOnCopy() {
    return getFlag("ValidateOnCopy");
  }

  /** Whether the headers of a copied bundle of this type are removed. */
  public boolean getRemoveHeadersOnCopy() {
    return getFlag("RemoveHeadersOnCopy");
  }

  /** Whether a copy of a file of this type is code signed. */
  public boolean getCodeSignOnCopy() {
    return getFlag("CodeSignOnCopy");
  }

  /**
   * The build phases a product of this type is added to when another target embeds it, of this type
   * or of its base.
   */
  @NotNull
  public List<Dictionary> getBuildPhaseInjectionsWhenEmbedding() {
    List<Dictionary> injections = mySpec.getAttributeList("BuildPhaseInjectionsWhenEmbedding", Dictionary.class, null);
    if (injections != null) return injections;
    return myBaseType != null ? myBaseType.getBuildPhaseInjectionsWhenEmbedding() : Collections.emptyList();
  }

  /**
   * Whether files of this type are Xcode project bundles (.xcodeproj).
   */
  public boolean isProjectWrapper() {
    return com.jetbrains.cidr.xcode.model.PBXFileReference.PROJECT_WRAPPER_TYPE.equals(getId());
  }

  /**
   * Whether files of this type are bundles: folders that stand as one file (applications, frameworks, projects).
   */
  public boolean isWrapperFolder() {
    return getFlag("IsWrapperFolder");
  }

  /**
   * Whether files of this type are folders.
   */
  public boolean isFolder() {
    return com.jetbrains.cidr.xcode.model.PBXFileReference.FOLDER_TYPE.equals(getId()) || getFlag("IsFolder") || isWrapperFolder();
  }

  /** Whether this is a property list type ({@code text.plist...}) or based on one. */
  public boolean isPlist() {
    return getId().startsWith("text.plist") || myBaseType != null && myBaseType.isPlist();
  }

  /** Whether this is a source code type ({@code sourcecode...}) or based on one. */
  public boolean isSourceCode() {
    return getId().startsWith("sourcecode") || myBaseType != null && myBaseType.isSourceCode();
  }
}
