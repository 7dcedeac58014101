package com.jetbrains.cidr;

import com.intellij.openapi.vfs.VfsUtilCore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A tree of file URLs, one node per path segment, each node holding the items added for its path.
 */
public abstract class PathTreeBase<I, T extends PathTreeBase<I, T>> {
  private final Set<I> myItems = new LinkedHashSet<>();
  private final Map<String, T> myChildren = new LinkedHashMap<>();

  protected abstract @NotNull T createNode();

  public @NotNull Set<I> getItems() {
    return Collections.unmodifiableSet(myItems);
  }

  /** The nodes one path segment below this one. */
  public @NotNull Collection<T> getChildren() {
    return Collections.unmodifiableCollection(myChildren.values());
  }

  @SafeVarargs
  public final void addItem(@NotNull String url, I @NotNull ... items) {
    PathTreeBase<I, T> node = this;
    for (String segment : VfsUtilCore.urlToPath(url).split("/")) {
      if (segment.isEmpty()) continue;
      node = node.myChildren.computeIfAbsent(segment, s -> createNode());
    }
    Collections.addAll(node.myItems, items);
  }

  /** A node with the children of this one that holds [items] in place of its own. */
  @SafeVarargs
  public final @NotNull T replaceItems(I @NotNull ... items) {
    T node = createNode();
    PathTreeBase<I, T> base = node;
    Collections.addAll(base.myItems, items);
    base.myChildren.putAll(myChildren);
    return node;
  }

  private void addAllFrom(@NotNull PathTreeBase<I, T> other) {
    myItems.addAll(other.myItems);
    for (Map.Entry<String, T> entry : other.myChildren.entrySet()) {
      PathTreeBase<I, T> child = myChildren.computeIfAbsent(entry.getKey(), s -> createNode());
      child.addAllFrom(entry.getValue());
    }
  }

  /**
   * Walks the tree depth first. The root is visited with a null path, every other node with its URL; the children of a node are
   * walked only when {@link Visitor#visit} returns true. {@link Visitor#enter} and {@link Visitor#exit} are called around each node.
   */
  public void accept(@NotNull Visitor<T> visitor) {
    accept(visitor, null, "");
  }

  @SuppressWarnings("unchecked")
  private void accept(@NotNull Visitor<T> visitor, @Nullable String url, @NotNull String path) {
    visitor.enter();
    try {
      if (visitor.visit(url, (T)this)) {
        for (Map.Entry<String, T> entry : myChildren.entrySet()) {
          String childPath = path + "/" + entry.getKey();
          PathTreeBase<I, T> child = entry.getValue();
          child.accept(visitor, VfsUtilCore.pathToUrl(childPath), childPath);
        }
      }
    }
    finally {
      visitor.exit();
    }
  }

  public interface Visitor<T> {
    default void enter() {
    }

    /** @return whether to walk the children of {@code tree} */
    boolean visit(@Nullable String path, @NotNull T tree);

    default void exit() {
    }
  }

  /**
   * A new tree holding the items of all {@code trees}, or null when there are none. With {@code copy} false the first tree is merged into
   * in place.
   */
  public static <I, T extends PathTreeBase<I, T>> @Nullable T merge(@NotNull Collection<T> trees, boolean copy) {
    Iterator<T> iterator = trees.iterator();
    if (!iterator.hasNext()) return null;
    T first = iterator.next();
    T result = copy ? first.createNode() : first;
    PathTreeBase<I, T> target = result;
    if (copy) target.addAllFrom(first);
    while (iterator.hasNext()) {
      target.addAllFrom(iterator.next());
    }
    return result;
  }
}
