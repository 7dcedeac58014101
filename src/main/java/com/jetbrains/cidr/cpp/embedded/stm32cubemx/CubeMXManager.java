package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project service that tracks the project's STM32CubeMX .ioc file: the configured MCU and whether
 * the generated sources are present and up to date. Status changes are published on {@link #TOPIC}.
 */
public class CubeMXManager {
  public static final Topic<CubeStatusListener> TOPIC = Topic.create("STM32CubeMX status", CubeStatusListener.class);

  /** The toolchain the .ioc must name for the generated project to be usable here. */
  public static final String TARGET_TOOLCHAIN = "SW4STM32";
  public static final String TOOLCHAIN_KEY = "ProjectManager.TargetToolchain";
  public static final String MCU_USER_NAME_KEY = "Mcu.UserName";
  public static final String MCU_NAME_KEY = "Mcu.Name";

  public enum CubeStatus {OK, BROKEN, WRONG_TARGET, REQUIRES_GENERATION, OUTDATED}

  public interface CubeStatusListener {
    void cubeMxStatusUpdated(@NotNull CubeMXManager manager);
  }

  private final Project myProject;
  private volatile CubeStatus myStatus = CubeStatus.BROKEN;
  private volatile @Nullable String myTargetMCU;
  private volatile boolean myUtilityRunning;

  public CubeMXManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull CubeMXManager getInstance(@NotNull Project project) {
    return project.getService(CubeMXManager.class);
  }

  /** The first .ioc file directly in the directory, or null. */
  public static @Nullable VirtualFile findIocFile(@Nullable VirtualFile dir, boolean refresh) {
    if (dir == null || !dir.isDirectory()) return null;
    if (refresh) dir.refresh(false, false);
    VirtualFile[] children = dir.getChildren();
    if (children == null) return null;
    for (VirtualFile child : children) {
      if (!child.isDirectory() && CubeMXFileType.INSTANCE.getDefaultExtension().equals(child.getExtension())) {
        return child;
      }
    }
    return null;
  }

  /** Reads the .ioc text: a properties file (key=value lines, '#' comments, backslash escapes). */
  public static @NotNull Map<String, String> parseIoc(@NotNull String text) throws IOException {
    Properties properties = new Properties();
    try {
      properties.load(new StringReader(text));
    }
    catch (IllegalArgumentException e) {
      throw new IOException("Malformed .ioc content: " + e.getMessage(), e);
    }
    Map<String, String> result = new HashMap<>();
    for (String name : properties.stringPropertyNames()) {
      result.put(name, properties.getProperty(name));
    }
    return result;
  }

  /** The MCU the .ioc configures: its user name if set, else its part name. */
  public static @Nullable String targetMCU(@NotNull Map<String, String> ioc) {
    String userName = ioc.get(MCU_USER_NAME_KEY);
    if (!StringUtil.isEmptyOrSpaces(userName)) return userName.trim();
    String name = ioc.get(MCU_NAME_KEY);
    return StringUtil.isEmptyOrSpaces(name) ? null : name.trim();
  }

  /**
   * The status of a parsed .ioc file.
   *
   * @param generatedSourcesStamp last modification of the generated sources folder, or -1 when there is none
   * @param iocStamp              last modification of the .ioc file
   */
  public static @NotNull CubeStatus computeStatus(@NotNull Map<String, String> ioc, long iocStamp, long generatedSourcesStamp) {
    if (ioc.isEmpty() || targetMCU(ioc) == null) return CubeStatus.BROKEN;
    if (!TARGET_TOOLCHAIN.equals(StringUtil.trim(ioc.get(TOOLCHAIN_KEY)))) return CubeStatus.WRONG_TARGET;
    if (generatedSourcesStamp < 0) return CubeStatus.REQUIRES_GENERATION;
    if (iocStamp > generatedSourcesStamp) return CubeStatus.OUTDATED;
    return CubeStatus.OK;
  }

  /** Re-reads the project's .ioc file and tells the listeners of {@link #TOPIC}. */
  public void notifyPossibleCubeMXChanges() {
    VirtualFile iocFile = findIocFile(myProject.getBaseDir(), true);
    if (iocFile == null) {
      myTargetMCU = null;
      myStatus = CubeStatus.BROKEN;
    }
    else {
      try {
        Map<String, String> ioc = parseIoc(new String(iocFile.contentsToByteArray(), StandardCharsets.ISO_8859_1));
        myTargetMCU = targetMCU(ioc);
        myStatus = computeStatus(ioc, new File(iocFile.getPath()).lastModified(), generatedSourcesStamp(iocFile.getParent()));
      }
      catch (IOException e) {
        myTargetMCU = null;
        myStatus = CubeStatus.BROKEN;
      }
    }
    if (!myProject.isDisposed()) {
      myProject.getMessageBus().syncPublisher(TOPIC).cubeMxStatusUpdated(this);
    }
  }

  /** STM32CubeMX writes the sources to Core/Src (older versions: Src) next to the .ioc file. */
  private static long generatedSourcesStamp(@Nullable VirtualFile dir) {
    if (dir == null) return -1;
    for (String path : new String[]{"Core/Src", "Src"}) {
      File sources = new File(dir.getPath(), path);
      if (sources.isDirectory()) return sources.lastModified();
    }
    return -1;
  }

  public @NotNull CubeStatus getStatus() {
    return myStatus;
  }

  public @Nullable String getTargetMCU() {
    return myTargetMCU;
  }

  public boolean isUtilityRunning() {
    return myUtilityRunning;
  }

  public void setUtilityRunning(boolean running) {
    myUtilityRunning = running;
    if (!myProject.isDisposed()) {
      myProject.getMessageBus().syncPublisher(TOPIC).cubeMxStatusUpdated(this);
    }
  }
}
