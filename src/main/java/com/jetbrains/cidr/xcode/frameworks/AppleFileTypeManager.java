package com.jetbrains.cidr.xcode.frameworks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.io.FileUtilRt;
import com.jetbrains.cidr.xcode.Dictionary;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds Xcode's file types (the {@code FileType} specifications of the installed platforms) by id or file name.
 */
public class AppleFileTypeManager {
  private Map<String, AppleFileType> myIdToType;
  private Map<String, AppleFileType> myExtensionToType;

  @NotNull
  public static AppleFileTypeManager getInstance() {
    return ApplicationManager.getApplication().getService(AppleFileTypeManager.class);
  }

  @Nullable
  public AppleFileType findFileTypeById(@Nullable String id) {
    return id == null ? null : getIdToType().get(id);
  }

  /**
   * The type of the file name's extension; later platforms' types win over earlier ones.
   */
  @Nullable
  public AppleFileType findFileTypeByFilename(@Nullable String fileName) {
    if (fileName == null) return null;
    getIdToType();
    return myExtensionToType.get(FileUtilRt.getExtension(fileName).toLowerCase(Locale.ROOT));
  }

  /**
   * The type of the extension (without the dot), else null.
   */
  @Nullable
  public AppleFileType findFileTypeByExtension(@NotNull String extension) {
    getIdToType();
    return myExtensionToType.get(extension.toLowerCase(Locale.ROOT));
  }

  /** Whether the file name's type is a header type. */
  public boolean isHeaderFile(@NotNull String fileName) {
    AppleFileType type = findFileTypeByFilename(fileName);
    return type != null && type.isHeader();
  }

  /** Whether the file is a framework bundle (Foo.framework). */
  public boolean isFramework(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
    AppleFileType type = findFileTypeByFilename(file.getName());
    return type != null && type.isFrameworkWrapper();
  }

  /** Whether the file name's type is a source code type other than a header. */
  public boolean isSourceCodeFile(@NotNull String fileName) {
    AppleFileType type = findFileTypeByFilename(fileName);
    return type != null && type.isSourceCode() && !type.isHeader();
  }

  @NotNull
  private synchronized Map<String, AppleFileType> getIdToType() {
    if (myIdToType == null) {
      Map<String, Dictionary> specs = new LinkedHashMap<>();
      for (ApplePlatform platform : AppleSdkManager.getInstance().getPlatforms()) {
        for (Dictionary spec : platform.getSpecifications()) {
          String id = spec.getString("Identifier");
          if (id != null && "FileType".equals(spec.getString("Type"))) specs.put(id, spec);
        }
      }
      Map<String, AppleFileType> idToType = new LinkedHashMap<>();
      for (String id : specs.keySet()) {
        create(id, specs, idToType, 0);
      }
      Map<String, AppleFileType> extensionToType = new LinkedHashMap<>();
      for (AppleFileType type : idToType.values()) {
        for (String extension : type.getExtensions()) {
          extensionToType.put(extension.toLowerCase(Locale.ROOT), type);
        }
      }
      myExtensionToType = extensionToType;
      myIdToType = idToType;
    }
    return myIdToType;
  }

  @Nullable
  private static AppleFileType create(@Nullable String id, @NotNull Map<String, Dictionary> specs,
                                      @NotNull Map<String, AppleFileType> created, int depth) {
    if (id == null) return null;
    AppleFileType existing = created.get(id);
    if (existing != null) return existing;
    Dictionary spec = specs.get(id);
    if (spec == null || depth > specs.size()) return null;
    AppleFileType type = new AppleFileType(spec, create(spec.getString("BasedOn"), specs, created, depth + 1));
    created.put(id, type);
    return type;
  }
}
