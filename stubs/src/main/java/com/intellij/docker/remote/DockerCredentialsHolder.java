// Stand-in for the host Docker plugin's DockerCredentialsHolder: which Docker server (by name) and which image a toolchain runs in.
package com.intellij.docker.remote;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public class DockerCredentialsHolder {
  private static final String ACCOUNT = "DOCKER_ACCOUNT_NAME";
  private static final String IMAGE = "DOCKER_IMAGE_NAME";
  private static final String CONTAINER = "DOCKER_CONTAINER_NAME";
  private static final String REMOTE_PROJECT_PATH = "DOCKER_REMOTE_PROJECT_PATH";

  private String myAccountName;
  private String myImageName;
  private String myContainerName;
  private String myRemoteProjectPath;

  public DockerCredentialsHolder() {
  }

  public DockerCredentialsHolder(@Nullable String accountName, @Nullable String imageName,
                                 @Nullable String containerName, @Nullable String remoteProjectPath) {
    myAccountName = accountName;
    myImageName = imageName;
    myContainerName = containerName;
    myRemoteProjectPath = remoteProjectPath;
  }

  public DockerCredentialsHolder(@NotNull DockerCredentialsHolder other) {
    this(other.myAccountName, other.myImageName, other.myContainerName, other.myRemoteProjectPath);
  }

  public @Nullable String getAccountName() {
    return myAccountName;
  }

  public void setAccountName(@Nullable String accountName) {
    myAccountName = accountName;
  }

  public @Nullable String getImageName() {
    return myImageName;
  }

  public void setImageName(@Nullable String imageName) {
    myImageName = imageName;
  }

  /** Writes each value that is set as an attribute of the element. */
  public void save(@NotNull Element element) {
    if (myAccountName != null) element.setAttribute(ACCOUNT, myAccountName);
    if (myImageName != null) element.setAttribute(IMAGE, myImageName);
    if (myContainerName != null) element.setAttribute(CONTAINER, myContainerName);
    if (myRemoteProjectPath != null) element.setAttribute(REMOTE_PROJECT_PATH, myRemoteProjectPath);
  }

  public void load(@NotNull Element element) {
    myAccountName = element.getAttributeValue(ACCOUNT);
    myImageName = element.getAttributeValue(IMAGE);
    myContainerName = element.getAttributeValue(CONTAINER);
    myRemoteProjectPath = element.getAttributeValue(REMOTE_PROJECT_PATH);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DockerCredentialsHolder other &&
           Objects.equals(myAccountName, other.myAccountName) && Objects.equals(myImageName, other.myImageName) &&
           Objects.equals(myContainerName, other.myContainerName) && Objects.equals(myRemoteProjectPath, other.myRemoteProjectPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myAccountName, myImageName, myContainerName, myRemoteProjectPath);
  }
}
