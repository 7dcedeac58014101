/*
 * Models one entry of an Xcode workspace and resolves it to a file on disk. A Location pairs a
 * LocationType with a path string, and getFile() picks the base directory from that type: the
 * workspace container, the parent group's own resolved file, the Xcode developer directory, or
 * none for absolute paths. getName(), getPath(), findVirtualFile() and isProject() all derive from
 * getFile(), so each call resolves the path again rather than caching it.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.fileTypes.XcodeProjFileType;
import com.jetbrains.cidr.xcode.Xcode;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XCWorkspaceItem {
  @NotNull private final XCWorkspaceFile myWorkspaceFile;
  @Nullable private final XCWorkspaceGroupItem myParent;
  @NotNull protected final Location myLocation;

  protected XCWorkspaceItem(@NotNull XCWorkspaceFile workspaceFile, @Nullable XCWorkspaceGroupItem parent, @NotNull Location location) {
    myWorkspaceFile = workspaceFile;
    myParent = parent;
    myLocation = location;
  }

  @NotNull
  @NlsSafe
  public String getName() {
    final File file = getFile();
    // When no file can be resolved, a localized "unknown" label is returned, so the name is never
    // null.
    return file == null ? AppCodeBundle.message("file.unknown") : file.getName();
  }

  @Nullable
  public String getPath() {
    final File file = getFile();
    return file == null ? null : file.getPath();
  }

  @Nullable
  public File getFile() {
    switch (myLocation.type) {
      case SELF:
        return myWorkspaceFile.getContainerBaseDir();
      // A group-relative item without a parent has no case-ending return and falls through to the
      // workspace-relative case below.
      case RELATIVE_TO_GROUP:
        if (myParent != null) {
          // Resolves recursively up the group chain. If the parent's file is null, java.io.File
          // ignores the null parent and uses the path alone.
          return new File(myParent.getFile(), myLocation.path);
        }
      case RELATIVE_TO_WORKSPACE:
        // For example, container base /work and path "App.xcodeproj" give /work/App.xcodeproj.
        return new File(myWorkspaceFile.getContainerBaseDir(), myLocation.path);
      case RELATIVE_TO_DEVELOPER_DIR:
        return new File(Xcode.getBaseFile(), myLocation.path);
      case ABSOLUTE:
        return new File(myLocation.path);
      default:
        return null;
    }
  }

  @Nullable
  public VirtualFile findVirtualFile() {
    final String path = getPath();
    return path == null ? null : LocalFileSystem.getInstance().findFileByPath(path);
  }

  public boolean isProject() {
    // Decided only from the name's file type, so an unresolved item named by the "unknown" label
    // is not a project.
    return FileTypeRegistry.getInstance().getFileTypeByFileName(getName()) == XcodeProjFileType.INSTANCE;
  }

  @Nullable
  public XCWorkspaceItem getParent() {
    return myParent;
  }

  public enum LocationType {
    /**
     * Each constant carries the lowercase string returned by getName().
     */
    SELF("self"),
    RELATIVE_TO_WORKSPACE("container"),
    RELATIVE_TO_GROUP("group"),
    RELATIVE_TO_DEVELOPER_DIR("developer"),
    ABSOLUTE("absolute");

    @NotNull
    @NonNls
    private final String name;

    LocationType(@NotNull @NonNls String name) {
      this.name = name;
    }

    @NotNull
    @NonNls
    public String getName() {
      return name;
    }
  }

  public static class Location {
    @NotNull public final LocationType type;
    @NotNull public final String path;

    public Location(@NotNull LocationType type, @NotNull String path) {
      this.type = type;
      this.path = path;
    }
  }
}
