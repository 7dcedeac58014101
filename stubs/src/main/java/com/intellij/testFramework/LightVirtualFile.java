// Stand-in for the host platform's LightVirtualFile: an in-memory file with a name, a file type and a text.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private final FileType myFileType;
  private CharSequence myContent;
  private final long myTimeStamp = System.currentTimeMillis();

  public LightVirtualFile(@NotNull String name, @Nullable FileType fileType, @NotNull CharSequence text) {
    myName = name;
    myFileType = fileType;
    myContent = text;
  }

  /** The type it was made with, else the one its name gives, as for any file. */
  public @NotNull FileType getFileType() {
    return myFileType != null ? myFileType : super.getFileType();
  }

  public @NotNull CharSequence getContent() {
    return myContent;
  }

  public void setContent(@NotNull CharSequence content) {
    myContent = content;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull String getPath() {
    return "/" + myName;
  }

  @Override
  public @NotNull VirtualFileSystem getFileSystem() {
    // A new file system object is made on each call here, whereas the platform's light files all
    // share one light file system with the same "mock" protocol.
    return new VirtualFileSystem() {
      @Override
      public @NotNull String getProtocol() {
        return "mock";
      }

      @Override
      public @Nullable VirtualFile findFileByPath(@NotNull String path) {
        return null;
      }

      @Override
      public @Nullable VirtualFile refreshAndFindFileByPath(@NotNull String path) {
        return null;
      }

      @Override
      public void refresh(boolean asynchronous) {
      }
    };
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    return myValid;
  }

  @Override
  public boolean isWritable() {
    return myWritable;
  }

  @Override
  public VirtualFile getParent() {
    return null;
  }

  @Override
  public VirtualFile @Nullable [] getChildren() {
    return EMPTY_ARRAY;
  }

  @Override
  public byte @NotNull [] contentsToByteArray() {
    // The text is always encoded as UTF-8 here, whereas the platform's LightVirtualFile encodes it
    // with the file's own charset.
    return myContent.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public @NotNull InputStream getInputStream() {
    return new ByteArrayInputStream(contentsToByteArray());
  }

  @Override
  public long getTimeStamp() {
    return myTimeStamp;
  }

  @Override
  public long getLength() {
    return contentsToByteArray().length;
  }

  @Override
  public void refresh(boolean asynchronous, boolean recursive) {
  }

  private com.intellij.lang.Language myLanguage;

  public void setLanguage(@NotNull com.intellij.lang.Language language) {
    myLanguage = language;
  }

  public com.intellij.lang.Language getLanguage() {
    return myLanguage;
  }

  private VirtualFile myOriginalFile;

  public @Nullable VirtualFile getOriginalFile() {
    return myOriginalFile;
  }

  public void setOriginalFile(@Nullable VirtualFile originalFile) {
    myOriginalFile = originalFile;
  }

  private volatile boolean myValid = true;
  private volatile boolean myWritable = true;

  public void setValid(boolean valid) {
    myValid = valid;
  }

  public void setWritable(boolean writable) {
    myWritable = writable;
  }

  /** An in-memory file is deleted by its file system only. */
  @Override
  public void delete(Object requestor) throws java.io.IOException {
    getFileSystem().deleteFile(requestor, this);
  }

  public LightVirtualFile(@NotNull String name, @NotNull com.intellij.lang.Language language, @NotNull CharSequence text) {
    this(name, (FileType)null, text);
    setLanguage(language);
  }
}
