/*
 * Serves settings pseudo-files under its own protocol, handing out one content-less file object
 * per path. findFileByPath keeps those objects in a concurrent map, so repeated lookups of a path
 * return the same instance. Each file has the same localized name and the workspace file type
 * whatever its path. It has no parent or children, and reading its content or opening an output
 * stream throws UnsupportedOperationException. Refreshing does nothing at either level, so
 * refreshAndFindFileByPath is the same as findFileByPath.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.ide.presentation.Presentation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.util.io.URLUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.fileTypes.XcodeWorkspaceFileType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XCProjectSettingsVirtualFileSystem extends DeprecatedVirtualFileSystem {
  @NonNls
  public static final String PROTOCOL = "appcode.project-settings";
  @NonNls
  public static final String PROTOCOL_PREFIX = PROTOCOL + URLUtil.SCHEME_SEPARATOR;

  @NotNull
  private final ConcurrentMap<String, VirtualFile> myCache = new ConcurrentHashMap<>();

  @NotNull
  public static XCProjectSettingsVirtualFileSystem getInstance() {
    // Returns whatever the manager has registered under PROTOCOL, cast to this class, so it relies
    // on that registration.
    return (XCProjectSettingsVirtualFileSystem)VirtualFileManager.getInstance().getFileSystem(PROTOCOL);
  }

  @NotNull
  @Override
  public String getProtocol() {
    return PROTOCOL;
  }

  @Override
  @Nullable
  public VirtualFile findFileByPath(@NotNull @NonNls String path) {
    // Fast path: an existing file for this path is returned without creating a new object.
    final VirtualFile cached = myCache.get(path);
    if (cached != null) return cached;

    VirtualFile vf = new XCProjectSettingsVirtualFile(path, this);

    // If two threads race on the same new path, putIfAbsent keeps only the first file stored and
    // the other thread returns that one, so callers see one instance per path.
    final VirtualFile curValue = myCache.putIfAbsent(path, vf);
    if (curValue != null) vf = curValue;

    return vf;
  }

  @Override
  public void refresh(boolean asynchronous) {

  }

  @Override
  @Nullable
  public VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    return findFileByPath(path);
  }

  @Presentation(icon = "AppcodeIcons.AppCodeWorkspace")
  public static class XCProjectSettingsVirtualFile extends VirtualFile {
    @NotNull private final String myPath;
    @NotNull private final XCProjectSettingsVirtualFileSystem myFs;

    public XCProjectSettingsVirtualFile(@NotNull String path, @NotNull XCProjectSettingsVirtualFileSystem fs) {
      myPath = path;
      myFs = fs;
    }

    @NotNull
    @Override
    public String getName() {
      // The name is the same for every path, so files are told apart only by getPath.
      return AppCodeBundle.message("project.settings");
    }

    @NotNull
    @Override
    public VirtualFileSystem getFileSystem() {
      return myFs;
    }

    @NotNull
    @Override
    public String getPath() {
      return myPath;
    }

    @Override
    public boolean isWritable() {
      return true;
    }

    @Override
    public boolean isDirectory() {
      return false;
    }

    @Override
    public boolean isValid() {
      // Never reports itself invalid, because nothing in this file system deletes or replaces a
      // file.
      return true;
    }

    @Override
    public VirtualFile getParent() {
      return null;
    }

    @Override
    public VirtualFile[] getChildren() {
      return EMPTY_ARRAY;
    }

    @Override
    public long getTimeStamp() {
      // No real backing storage, so the timestamp is a fixed -1 and the length is zero.
      return -1L;
    }

    @Override
    public long getLength() {
      return 0;
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, @Nullable Runnable postRunnable) {

    }

    @Override
    public InputStream getInputStream() throws IOException {
      // No content exists to read; callers must not open these files as data streams.
      throw new UnsupportedOperationException();
    }

    @Override
    public byte @NotNull [] contentsToByteArray() throws IOException {
      throw new UnsupportedOperationException();
    }

    @Override
    public long getModificationStamp() {
      return -1L;
    }

    @NotNull
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
      throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public FileType getFileType() {
      return XcodeWorkspaceFileType.INSTANCE;
    }
  }
}
