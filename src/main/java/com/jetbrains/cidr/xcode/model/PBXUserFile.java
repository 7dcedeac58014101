/*
 * Reads the current user's pbxuser plist from the project bundle and exposes the user build
 * settings stored under the project object's id. The load method replaces all contents at once.
 * The methods finishLoading, lock and isModified pass through to the file's own access checker.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.plist.AsciiPlistDriver;

import java.io.IOException;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The per-user file of a project bundle ({@code <user>.pbxuser}, an ASCII plist keyed by object
 * id): the build settings the user set for the project object.
 */
public class PBXUserFile {
  @NonNls private static final String EXTENSION = ".pbxuser";

  @NotNull private final PBXProjectFile myProjectFile;
  @NotNull private final RWAChecker myRWAChecker = new RWAChecker();
  @NotNull private volatile Dictionary myContents = Dictionary.EMPTY_DICTIONARY;

  public PBXUserFile(@NotNull PBXProjectFile projectFile) {
    myProjectFile = projectFile;
  }

  @Nullable
  private VirtualFile findFile() {
    // Each OS user has a separate file, named after the user.name property plus the extension and
    // looked up directly inside the .xcodeproj bundle.
    return myProjectFile.getXcodeProjFile().findChild(System.getProperty("user.name") + EXTENSION);
  }

  /**
   * Reads the file; a missing or unreadable file leaves it empty.
   */
  public void load() {
    Dictionary contents = Dictionary.EMPTY_DICTIONARY;
    VirtualFile file = findFile();
    if (file != null && !file.isDirectory()) {
      try {
        // A root that is not a dictionary, or an IOException, leaves the contents empty.
        Object root = AsciiPlistDriver.parse(PBXProjectFile.loadFile(file).toString());
        if (root instanceof Dictionary) contents = (Dictionary)root;
      }
      catch (IOException ignored) {
      }
    }
    // The volatile field is written once at the end, so readers see either the old contents or the
    // complete new ones.
    myContents = contents;
  }

  public void finishLoading() {
    myRWAChecker.resetModified();
  }

  public void lock() {
    myRWAChecker.lock();
  }

  public boolean isModified() {
    return myRWAChecker.isModified();
  }

  @NotNull
  public Dictionary getUserBuildSettings() {
    PBXProject project = myProjectFile.getProjectObject();
    // A missing entry at either level yields an empty dictionary rather than null, so a file
    // without the project's id gives no settings.
    Dictionary forProject = myContents.getDictionary(project.getId().toString(), Dictionary.EMPTY_DICTIONARY);
    return forProject.getDictionary("userBuildSettings", Dictionary.EMPTY_DICTIONARY);
  }
}
