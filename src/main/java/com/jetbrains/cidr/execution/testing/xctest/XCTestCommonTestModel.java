/*
 * Holds a tree of test groups and tests for one test class, with a depth-first walk that finds
 * tests by method name and works out which groups a test opens or closes. Subclasses supply the
 * root and the child lists, and the walks follow each node's parent link upward. The root has no
 * parent and is never reported as an opening or closing group.
 */
package com.jetbrains.cidr.execution.testing.xctest;

import com.intellij.openapi.util.Ref;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XCTestCommonTestModel<T extends XCTestCommonTestModel.NodeData> {
  @NotNull
  protected final String myClassName;
  protected final boolean mySortTests;

  public XCTestCommonTestModel(@NotNull String className, boolean sortTests) {
    myClassName = className;
    mySortTests = sortTests;
  }

  @NotNull
  public String getClassName() {
    return myClassName;
  }

  public boolean isSortTests() {
    return mySortTests;
  }

  @NotNull
  public abstract GroupNode<T> getRootNode();
  
  @Nullable
  public Node<T> findNodeByMethodName(@Nullable String methodName, @Nullable Node<T> start) {
    if (methodName == null) return null;
    
    // The first node visited is the start node itself, or the root, and it is always rejected; the
    // result is the first later node in pre-order whose methodName equals the argument, or null.
    final Ref<Boolean> first = new Ref<>(true);
    final CommonProcessors.FindFirstProcessor<Node<T>> fp = new CommonProcessors.FindFirstProcessor<>() {
      @Override protected boolean accept(Node<T> node) {
        if (first.get() || !methodName.equals(node.data.methodName)) {
          first.set(false);
          return false;
        }
        return true;
      }
    };
    processNodes(start, fp);

    return fp.getFoundValue();
  }

  /**
   * Visits start, or the root when start is null, then every node after it in pre-order: it
   * descends to the first child, otherwise moves to the next sibling of the nearest ancestor that
   * has one, and stops when the processor returns false or the climb leaves the root.
   */
  public void processNodes(@Nullable Node<T> start, Processor<? super Node<T>> processor) {
    if (start == null) start = getRootNode();
    while (start != null) {
      if (!processor.process(start)) break;

      GroupNode<T> group = start.parent;
      if (start instanceof GroupNode) {
        List<Node<T>> list = ((GroupNode<T>)start).getChildren();
        if (!list.isEmpty()) {
          start = list.get(0);
          continue;
        }
      }

      while (group != null) {
        List<Node<T>> siblings = group.getChildren();
        final int index = siblings.indexOf(start);
        // A node missing from its parent's child list is treated like a last child, so the walk
        // climbs instead of failing.
        if (index < 0 || index >= siblings.size() - 1) {
          start = group;
          group = group.getParent();
        } else {
          start = siblings.get(index + 1);
          break;
        }
      }
      // group is null only after climbing out of the root, which means the tree is exhausted.
      if (group == null) break;
    }
  }

  /**
   * presentableName names the node in messages, methodName is the key for findNodeByMethodName,
   * and id and focused feed the event processor's location key.
   */
  public static class NodeData {
    @NotNull
    public final String presentableName;
    @NotNull
    public final String methodName;
    @Nullable
    public final String description;
    @NotNull
    public final String id;
    public final boolean focused;

    public NodeData(@NotNull String presentableName, @NotNull String methodName, @Nullable String description, @NotNull String id, boolean focused) {
      this.presentableName = presentableName;
      this.methodName = methodName;
      this.description = description;
      this.id = id;
      this.focused = focused;
    }

  }

  public static abstract class Node<T extends NodeData> {
    @Nullable
    private GroupNode<T> parent;
    @NotNull
    public final T data;

    public Node(@Nullable GroupNode<T> parent, @NotNull T data) {
      this.parent = parent;
      this.data = data;
    }

    @NotNull
    public List<GroupNode<T>> getOpeningGroups() {
      return doGetOpeningClosingGroups(true);
    }

    @NotNull
    public List<GroupNode<T>> getClosingGroups() {
      return doGetOpeningClosingGroups(false);
    }

    /**
     * Climbs while the parent is not the root, continuing for opening groups only while the node
     * is its parent's first child and for closing groups only while it is the last. Example: root
     * > A > B > test, with test first in B and B first in A, gives opening [A, B], outermost first
     * after reversal; closing lists stay innermost first.
     */
    @NotNull
    private List<GroupNode<T>> doGetOpeningClosingGroups(boolean forOpeningGroups) {
      SmartList<GroupNode<T>> res = new SmartList<>();
      Node<T> node = this;
      GroupNode<T> group;
      while ((group = node.parent) != null && group.getParent() != null) {
        List<Node<T>> list = group.getChildren();
        int index = list.indexOf(node);
        if (forOpeningGroups ? index > 0 : index < list.size() - 1) break;

        res.add(group);
        node = group;
      }
      return forOpeningGroups ? ContainerUtil.reverse(res) : res;
    }

    @Nullable
    public GroupNode<T> getParent() {
      return parent;
    }

    /**
     * Only the upward link changes; no group's child list is updated here.
     */
    public void setParent(@NotNull GroupNode<T> parent) {
      this.parent = parent;
    }
  }

  public static abstract class GroupNode<T extends NodeData> extends Node<T> {
    public GroupNode(@Nullable GroupNode<T> parent, @NotNull T data) {
      super(parent, data);
    }

    /**
     * Child order defines the pre-order of processNodes and the first-child and last-child checks
     * for opening and closing groups.
     */
    public abstract List<Node<T>> getChildren();
    public abstract void addChild(@NotNull Node<T> node);
  }

  public static class TestNode<T extends NodeData> extends Node<T> {
    public TestNode(@Nullable GroupNode<T> parent, @NotNull T data) {
      super(parent, data);
    }
  }
}
