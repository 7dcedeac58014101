/*
 * Application service that reads the bundled package hints resource on the first getPackagesCache
 * call and hands the same list to every later caller. The volatile field, checked again inside the
 * synchronized block, makes concurrent first callers run load only once. load turns a missing
 * resource or an IOException into an empty list, so callers get a list instead of that exception.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.service;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The package hints that come with the plug-in (the resource {@value #RESOURCE}), read once; empty
 * when the resource is missing or unreadable.
 */
@Service
public final class BundledPackageCacheHolder {
  static final String RESOURCE = "/vcpkg/packagesCache.json";
  private static final Logger LOG = Logger.getInstance(BundledPackageCacheHolder.class);

  private volatile List<PackageProblemFinder.PackageManagerTriggerHint> packagesCache;

  public static @NotNull BundledPackageCacheHolder getInstance() {
    return ApplicationManager.getApplication().getService(BundledPackageCacheHolder.class);
  }

  public @NotNull List<PackageProblemFinder.PackageManagerTriggerHint> getPackagesCache() {
    if (packagesCache == null) {
      synchronized (this) {
        // Without this second check, a thread that was waiting for the lock would parse the
        // resource again after another thread had already stored the list.
        if (packagesCache == null) packagesCache = load();
      }
    }
    return packagesCache;
  }

  private static List<PackageProblemFinder.PackageManagerTriggerHint> load() {
    try (InputStream stream = BundledPackageCacheHolder.class.getResourceAsStream(RESOURCE)) {
      // getResourceAsStream returns null when the resource is not on the class path, and that case
      // gives an empty list rather than an error.
      if (stream == null) return List.of();
      return PackageProblemFinder.createTriggerHintList(stream);
    }
    catch (IOException e) {
      LOG.warn("Cannot read the bundled vcpkg package cache", e);
      return List.of();
    }
  }
}
