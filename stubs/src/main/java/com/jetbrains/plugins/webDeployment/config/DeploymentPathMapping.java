// Stand-in for the web deployment plug-in's DeploymentPathMapping: a local folder and the server path it is deployed to.
package com.jetbrains.plugins.webDeployment.config;

import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeploymentPathMapping {
  private String myLocalPath;
  private String myDeployPath;

  public @Nullable String getLocalPath() { return myLocalPath; }
  public void setLocalPath(String localPath) { myLocalPath = localPath; }
  public @Nullable String getDeployPath() { return myDeployPath; }
  public void setDeployPath(String deployPath) { myDeployPath = deployPath; }

  /** The deploy path, under the server's root folder when it is relative. */
  public @NotNull String getFullDeployPath(@NotNull Deployable server) {
    String deployPath = myDeployPath == null ? "" : myDeployPath;
    if (deployPath.startsWith("/")) return deployPath;
    String root = server.getServer().getFileTransferConfig().getRootFolder();
    if (root == null || root.isEmpty()) root = "/";
    return deployPath.isEmpty() ? root : (root.endsWith("/") ? root : root + "/") + deployPath;
  }

  /** The server path of a local file under this mapping's local path. */
  public @NotNull String mapToDeployPath(@NotNull FileObject localFile, @NotNull Deployable server) {
    return join(getFullDeployPath(server), relative(DeploymentPathUtils.getLocalPath(localFile), myLocalPath));
  }

  /** The local file of a server file under this mapping's deploy path. */
  public @NotNull FileObject mapToLocalFile(@NotNull FileObject remoteFile, @NotNull Deployable server) throws FileSystemException {
    return DeploymentPathUtils.getLocalFile(join(myLocalPath, relative(remoteFile.getName().getPath(), getFullDeployPath(server))));
  }

  private static String relative(String path, String root) {
    String base = root.endsWith("/") && root.length() > 1 ? root.substring(0, root.length() - 1) : root;
    if (path.equals(base)) return "";
    return path.startsWith(base + "/") ? path.substring(base.length() + 1) : path;
  }

  private static String join(String root, String relative) {
    if (relative.isEmpty()) return root;
    return root.endsWith("/") ? root + relative : root + "/" + relative;
  }

  @Override
  public String toString() {
    return myLocalPath + " -> " + myDeployPath;
  }
}
