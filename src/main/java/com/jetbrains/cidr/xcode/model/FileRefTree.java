package com.jetbrains.cidr.xcode.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The paths of a project's references as a tree, one node per path segment; each node keeps the
 * references at its path and how many files under an associated root (a folder reference, an asset
 * catalog...) lie there.
 */
public class FileRefTree {
  private final Map<String, FileRefTree> myChildren = new LinkedHashMap<>();
  private final List<PBXReference> myReferences = new ArrayList<>();
  private int myAssociatedFileCount;

  public void addReference(@NotNull String path, @NotNull PBXReference ref) {
    findOrCreate(path).myReferences.add(ref);
  }

  public void removeReference(@NotNull String path, @NotNull PBXReference ref) {
    FileRefTree node = find(path);
    if (node != null) node.myReferences.remove(ref);
  }

  public void incAssociatedFiles(@NotNull String path) {
    findOrCreate(path).myAssociatedFileCount++;
  }

  public void decAssociatedFiles(@NotNull String path) {
    FileRefTree node = find(path);
    if (node != null && node.myAssociatedFileCount > 0) node.myAssociatedFileCount--;
  }

  @NotNull
  public List<PBXReference> getReferences() {
    return Collections.unmodifiableList(myReferences);
  }

  public int getAssociatedFileCount() {
    return myAssociatedFileCount;
  }

  /**
   * Visits this node and then its subtrees depth first while the processor returns true; false when it stopped.
   */
  public boolean processRecursively(@NotNull Processor processor) {
    if (!processor.process(this)) return false;
    for (FileRefTree each : myChildren.values()) {
      if (!each.processRecursively(processor)) return false;
    }
    return true;
  }

  /**
   * The node of the path under this one; a missing one is made or reported as null, as the strategy says.
   */
  @Nullable
  public FileRefTree getSubTree(@NotNull String path, @NotNull com.jetbrains.cidr.PathTree.SearchStrategy strategy) {
    return strategy == com.jetbrains.cidr.PathTree.SearchStrategy.CREATE_IF_NOT_FOUND ? findOrCreate(path) : find(path);
  }

  @Nullable
  private FileRefTree find(@NotNull String path) {
    FileRefTree node = this;
    for (String segment : segments(path)) {
      node = node.myChildren.get(segment);
      if (node == null) return null;
    }
    return node;
  }

  @NotNull
  private FileRefTree findOrCreate(@NotNull String path) {
    FileRefTree node = this;
    for (String segment : segments(path)) {
      node = node.myChildren.computeIfAbsent(segment, s -> new FileRefTree());
    }
    return node;
  }

  @NotNull
  private static List<String> segments(@NotNull String path) {
    List<String> result = new ArrayList<>();
    for (String each : path.replace('\\', '/').split("/")) {
      if (!each.isEmpty()) result.add(each);
    }
    return result;
  }

  public interface Processor {
    boolean process(@NotNull FileRefTree tree);
  }
}
