// Stand-in for the web deployment plug-in's PublishActionUtil: lists the uploads of local roots under the server's path mappings.
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class PublishActionUtil {
  private PublishActionUtil() {
  }

  /** Each root's files, copied to their mapped server paths (folders made first); excluded paths and names are skipped. */
  public static @NotNull TransferTask.ListBased.ResultWithErrors scanFiles(@NotNull ExecutionContext context,
                                                                          @NotNull List<VirtualFile> roots) throws FileSystemException {
    List<TransferOperation> result = new ArrayList<>();
    DeploymentPathUtils.ErrorsAndExclusions errors = new DeploymentPathUtils.ErrorsAndExclusions();
    for (VirtualFile root : roots) {
      FileObject source = DeploymentPathUtils.getLocalFile(root.getPath());
      DeploymentPathMapping mapping = context.getConfig().getNearestMappingForLocal(source, false, true, false, context.getServer()).first;
      if (mapping == null) {
        errors.addError("No path mapping for " + root.getPath());
        continue;
      }
      scan(context, mapping, source, result, errors);
    }
    return new TransferTask.ListBased.ResultWithErrors(result, errors);
  }

  private static void scan(ExecutionContext context, DeploymentPathMapping mapping, FileObject source,
                           List<TransferOperation> result, DeploymentPathUtils.ErrorsAndExclusions errors) throws FileSystemException {
    context.getProgressIndicator().checkCanceled();
    if (context.getConfig().isExcludedByName(DeploymentPathUtils.getLocalPath(source))) return;
    FileObject target = context.findRemoteFile(mapping.mapToDeployPath(source, context.getServer()), true);
    if (DeploymentPathUtils.getExcludedFile(context, source, target) != null) {
      errors.addExcludedPath(source, true, context);
      return;
    }
    if (source.getType() == FileType.FILE) {
      context.getDeploymentMode().sourceIsFile(source, target, context, result);
    }
    else if (source.getType() == FileType.FOLDER) {
      if (!target.exists()) result.add(new TransferOperation.CreateFolder(target));
      for (FileObject child : DeploymentPathUtils.getChildren(source)) {
        scan(context, mapping, child, result, errors);
      }
    }
  }
}
