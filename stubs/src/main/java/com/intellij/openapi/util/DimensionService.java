// Stand-in for the host platform's DimensionService: remembers window and component sizes by key for the session.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Dimension;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sizes and locations are kept only in memory for the session, and the project argument is
 * ignored, unlike the platform, which saves them with its settings.
 */
public class DimensionService {
  private static final DimensionService INSTANCE = new DimensionService();
  private final Map<String, Dimension> mySizes = new ConcurrentHashMap<>();
  private final Map<String, java.awt.Point> myLocations = new ConcurrentHashMap<>();

  public @Nullable java.awt.Point getLocation(@NotNull String key, @Nullable com.intellij.openapi.project.Project project) {
    java.awt.Point location = myLocations.get(key);
    return location == null ? null : new java.awt.Point(location);
  }

  public void setLocation(@NotNull String key, @Nullable java.awt.Point location, @Nullable com.intellij.openapi.project.Project project) {
    if (location == null) myLocations.remove(key);
    else myLocations.put(key, new java.awt.Point(location));
  }

  public static @NotNull DimensionService getInstance() {
    return INSTANCE;
  }

  public @Nullable Dimension getSize(@NotNull String key) {
    Dimension size = mySizes.get(key);
    return size == null ? null : new Dimension(size);
  }

  public void setSize(@NotNull String key, @Nullable Dimension size) {
    if (size == null) mySizes.remove(key);
    else mySizes.put(key, new Dimension(size));
  }

  public @Nullable Dimension getSize(@NotNull String key, @Nullable com.intellij.openapi.project.Project project) {
    return getSize(key);
  }
}
