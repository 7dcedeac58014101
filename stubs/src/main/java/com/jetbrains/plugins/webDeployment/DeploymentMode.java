// Stand-in for the web deployment plug-in's DeploymentMode: what a transfer does with a file that exists on one side only or on both.
package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class DeploymentMode {
  /** The source is a file: it is copied over the target. */
  public void sourceIsFile(@NotNull FileObject source, @NotNull FileObject target, @NotNull ExecutionContext context,
                           @NotNull List<TransferOperation> result) {
    result.add(new TransferOperation.Copy(source, target));
  }

  /** The source is gone: its target is deleted when missing items are to be deleted. */
  public void sourceNotExist(@NotNull FileObject target, @NotNull ExecutionContext context, @NotNull List<TransferOperation> result,
                             boolean explicit) throws FileSystemException {
    if (isDeleteMissingItemsPossible(context) && target.exists()) {
      result.add(new TransferOperation.Delete(target, target.getType() == FileType.FOLDER, explicit));
    }
  }

  public boolean isDeleteMissingItemsPossible(@NotNull ExecutionContext context) {
    return context.getConfig().isDeleteMissingItems();
  }
}
