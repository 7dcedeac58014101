// Stand-in for the web deployment plug-in's DeploymentPathUtils: local files, types, children and exclusions during a transfer scan.
package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DeploymentPathUtils {
  public static final FileObject[] NO_CHILDREN = new FileObject[0];

  private DeploymentPathUtils() {
  }

  public static @NotNull FileObject getLocalFile(@NotNull String path) throws FileSystemException {
    return VFS.getManager().toFileObject(new File(path));
  }

  public static @NotNull String getLocalPath(@NotNull FileObject file) {
    return file.getName().getPath();
  }

  public static void refreshRemoteFile(@NotNull FileObject file, @NotNull ExecutionContext context) throws FileSystemException {
    file.refresh();
  }

  /** An error text for a name the server cannot hold: every name is held here. */
  public static @Nullable String getErrorMessageForUnsupportedName(@NotNull FileName name, @NotNull Deployable server) {
    return null;
  }

  /** The type of a file whose existence is known: a missing one is imaginary. */
  public static @NotNull FileType getType(@NotNull FileObject file, boolean exists) throws FileSystemException {
    return exists ? file.getType() : FileType.IMAGINARY;
  }

  public static @NotNull FileObject[] getChildren(@NotNull FileObject folder) throws FileSystemException {
    return folder.getChildren();
  }

  /** The side (local or server) of a pair of files that the server's excluded paths name, else null. */
  public static @Nullable FileObject getExcludedFile(@NotNull ExecutionContext context, @NotNull FileObject source,
                                                     @NotNull FileObject target) {
    FileObject local = context.isServerSideModification() ? source : target;
    FileObject remote = context.isServerSideModification() ? target : source;
    for (ExcludedPath excluded : context.getConfig().getExcludedPaths(context.getServer().getServer().getId())) {
      FileObject file = excluded.isLocal() ? local : remote;
      if (file.getName().getPath().equals(excluded.getPath())) return file;
    }
    return null;
  }

  /** The errors and the excluded paths met while a transfer's file list is built. */
  public static class ErrorsAndExclusions {
    private final List<String> myErrors = new ArrayList<>();
    private final List<ExcludedPath> myExcluded = new ArrayList<>();

    public static @NotNull ErrorsAndExclusions reportErrors(@NotNull List<String> errors) {
      ErrorsAndExclusions result = new ErrorsAndExclusions();
      result.myErrors.addAll(errors);
      return result;
    }

    /** Takes the other's errors and exclusions; true if it had errors. */
    public boolean addAll(@NotNull ErrorsAndExclusions other) {
      addAllPaths(other);
      return !other.myErrors.isEmpty();
    }

    public void addAllPaths(@NotNull ErrorsAndExclusions other) {
      myErrors.addAll(other.myErrors);
      myExcluded.addAll(other.myExcluded);
    }

    public void addError(@NotNull String error) {
      myErrors.add(error);
    }

    public void addExcludedPath(@NotNull FileObject file, boolean local, @NotNull ExecutionContext context) {
      myExcluded.add(new ExcludedPath(file.getName().getPath(), local));
    }

    public @NotNull List<String> getErrors() {
      return myErrors;
    }
  }
}
