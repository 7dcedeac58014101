/*
 * Types a file by looking up its name among Apple file types. The four C-family source ids map to
 * the Objective-C file type, any other known id except text yields null, and text or an
 * unrecognised name gives the unknown type. Header and source checks are handed to the same
 * manager.
 */
package com.jetbrains.cidr.lang;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCXcodeFileTypeHelper implements OCFileTypeHelper {
  @Nullable
  @Override
  public FileType getFileType(@NotNull VirtualFile file) {
    AppleFileType fileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(file.getName());
    if (fileType != null) {
      String id = fileType.getId();
      if ("sourcecode.c.c".equals(id) || 
          "sourcecode.cpp.cpp".equals(id) ||
          "sourcecode.c.objc".equals(id) || 
          "sourcecode.cpp.objcpp".equals(id)) {
      
        return OCFileType.INSTANCE;
      }

      else if (!"text".equals(id)) {
        return null;
      }
    }
    
    return FileTypes.UNKNOWN;
  }

  @NotNull
  @Override
  public FileType getDetectedFileType() {
    return OCFileType.INSTANCE;
  }

  @Override
  public boolean isHeaderFile(@NotNull String filename) {
    return AppleFileTypeManager.getInstance().isHeaderFile(filename);
  }

  @Override
  public boolean isSourceFile(@NotNull String filename) {
    return AppleFileTypeManager.getInstance().isSourceCodeFile(filename);
  }
}
