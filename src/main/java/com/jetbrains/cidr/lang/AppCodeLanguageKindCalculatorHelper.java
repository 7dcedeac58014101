/*
 * Maps Xcode file type ids to language kinds, so a file's language can come from the Xcode project
 * or from its extension. A fixed table links five ids to C, C++, Objective-C, Objective-C++ and
 * Swift. Both lookup paths end in that table, so any other id yields null.
 */
package com.jetbrains.cidr.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorHelper;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.swift.languageKind.SwiftLanguageKind;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeLanguageKindCalculatorHelper implements OCLanguageKindCalculatorHelper {
  private static final Map<String, OCLanguageKind> ourAppleFileTypeMap = ContainerUtil.newHashMap(
    Pair.create("sourcecode.c.objc", CLanguageKind.OBJ_C),
    Pair.create("sourcecode.cpp.objcpp", CLanguageKind.OBJ_CPP),
    Pair.create("sourcecode.c.c", CLanguageKind.C),
    Pair.create("sourcecode.cpp.cpp", CLanguageKind.CPP),
    Pair.create("sourcecode.swift", SwiftLanguageKind.INSTANCE)
  );

  @Nullable
  public static OCLanguageKind fromAppleFileTypeId(@Nullable String typeId) {
    return typeId != null ? ourAppleFileTypeMap.get(typeId) : null;
  }

  @Nullable
  @Override
  public OCLanguageKind getSpecifiedLanguage(@NotNull Project project, @NotNull VirtualFile file) {
    XcodeMetaData metaData = XcodeMetaData.getInstance(project);
    if (!metaData.isInitialized()) return null;

    // A file may have several references in the project. The first reference whose type id is in
    // the table wins, and references with unmapped ids are skipped; if none match, the result is
    // null.
    for (PBXReference ref : metaData.findAllReferences(file)) {
      OCLanguageKind lang = fromAppleFileTypeId(ref.getFileTypeId());
      if (lang != null) {
        return lang;
      }
    }
    return null;
  }

  @Nullable
  @Override
  public OCLanguageKind getLanguageByExtension(@NotNull Project project, @NotNull String name) {
    // Only the extension is looked at. A known Apple type whose id is not in the table still gives
    // null.
    AppleFileType type = AppleFileTypeManager.getInstance().findFileTypeByExtension(FileUtilRt.getExtension(name));
    if (type != null) {
      return fromAppleFileTypeId(type.getId());
    }
    return null;
  }
}
