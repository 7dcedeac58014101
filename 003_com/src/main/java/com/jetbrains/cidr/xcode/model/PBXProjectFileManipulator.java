package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * Changes a project file's model (adding, removing and renaming its objects); with automatic
 * notifications, the project's listeners hear of each change.
 */
public class PBXProjectFileManipulator {
  @NotNull private final PBXProjectFile myFile;
  private final boolean myFireNotificationsAutomatically;

  public PBXProjectFileManipulator(@NotNull PBXProjectFile file, boolean fireNotificationsAutomatically) {
    myFile = file;
    myFireNotificationsAutomatically = fireNotificationsAutomatically;
  }
}
