// Stand-in for the web deployment plug-in's TransferOperation: one step of a transfer (copy, make folder, set permissions, delete).
package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.jetbrains.annotations.NotNull;

public abstract class TransferOperation {
  protected final FileObject myTarget;

  protected TransferOperation(@NotNull FileObject target) {
    myTarget = target;
  }

  public abstract void perform() throws FileSystemException;

  public static class Copy extends TransferOperation {
    private final FileObject mySource;

    public Copy(@NotNull FileObject source, @NotNull FileObject target) {
      super(target);
      mySource = source;
    }

    @Override
    public void perform() throws FileSystemException {
      myTarget.copyFrom(mySource, Selectors.SELECT_SELF);
    }
  }

  public static class CreateFolder extends TransferOperation {
    public CreateFolder(@NotNull FileObject target) {
      super(target);
    }

    @Override
    public void perform() throws FileSystemException {
      myTarget.createFolder();
    }
  }

  /** Folder permissions are not kept by this machine's copies: nothing to change. */
  public static class ChangePermissions extends TransferOperation {
    public ChangePermissions(@NotNull FileObject target) {
      super(target);
    }

    @Override
    public void perform() {
    }
  }

  public static class Delete extends TransferOperation {
    public Delete(@NotNull FileObject target, boolean folder, boolean explicit) {
      super(target);
    }

    @Override
    public void perform() throws FileSystemException {
      myTarget.deleteAll();
    }
  }
}
