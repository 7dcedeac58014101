/*
 * Holds the tree model behind an Xcode build-output error view: elements hang under a synthetic
 * root, with parent and child links kept in maps that share one lock. Messages come in through the
 * generic ErrorViewStructure add methods or as BuildMessage trees, which can be placed under
 * per-file groups. When an element is attached from a BuildMessage, its error or warning kind is
 * pushed up through its ancestors, and the path whose kinds changed is returned root-first. A
 * project-level FilterMode setting decides which kinds are shown. Section messages show a progress
 * mark until closeSection is called for them.
 */
package com.jetbrains.cidr.execution.build;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.intellij.icons.AllIcons;
import com.intellij.ide.errorTreeView.ErrorTreeElement;
import com.intellij.ide.errorTreeView.ErrorTreeElementKind;
import com.intellij.ide.errorTreeView.ErrorTreeNodeDescriptor;
import com.intellij.ide.errorTreeView.ErrorViewStructure;
import com.intellij.ide.errorTreeView.GroupingElement;
import com.intellij.ide.errorTreeView.HotfixData;
import com.intellij.ide.errorTreeView.NavigatableMessageElement;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.ide.errorTreeView.SimpleErrorData;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.navigation.EmptyNavigatable;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.MutableErrorTreeView;
import com.jetbrains.cidr.xcode.XCLog;

import icons.AppcodeIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree structure whose shape lives entirely in myChildren and myParents rather than in the
 * elements, so an element's own parent field can differ from where it sits in the tree.
 */
class XcodeBuildErrorViewStructure extends ErrorViewStructure {
  private final Project myProject;
  private final PropertiesComponent myPropertiesComponent;

  /**
   * Children of each parent in insertion order; inserting the same child under the same parent
   * twice keeps both entries.
   */
  private final ListMultimap<ErrorTreeElement, ErrorTreeElement> myChildren = ArrayListMultimap.create();
  /**
   * Group name to its grouping element, in creation order; each group is also inserted as a child
   * of the root.
   */
  private final Map<String, GroupingElement> myGroups = new LinkedHashMap<>();
  /**
   * First element inserted for each kind, as its kind was at insertion; later setKind calls do not
   * move an element between entries.
   */
  private final Map<ErrorTreeElementKind, ErrorTreeElement> myFirstByKind = new HashMap<>(5);
  /**
   * Child to parent; a later insertChild for the same child replaces the earlier parent.
   */
  private final Map<ErrorTreeElement, ErrorTreeElement> myParents = new HashMap<>();
  /**
   * Lets later calls find the element built for a BuildMessage, as a parent for child messages or
   * for closeSection; lookups rely on BuildMessage equality.
   */
  private final Map<BuildMessage, MyNavigatableMessageElement> myBuildMessageTreeElementsCache = new HashMap<>();
  /**
   * Synthetic root with no text or data; top-level messages and groups are its children, and
   * getParentElement returns null for it.
   */
  private final ErrorTreeElement myRoot = new ErrorTreeElement(){
    @Override
    public String @NotNull [] getText() {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }

    @Override
    public Object getData() {
      return null;
    }

    @Override
    public String getExportTextPrefix() {
      return null;
    }
  };
  /**
   * Guards myChildren, myGroups, myFirstByKind and myParents together, so a reader never sees a
   * child without its parent link.
   */
  private final Object myLock = new Object();

  XcodeBuildErrorViewStructure(@NotNull Project project) {
    super(project, false);
    myProject = project;
    // The filter mode is stored per project through this component and read again on every query.
    myPropertiesComponent = PropertiesComponent.getInstance(project);
  }

  @Override
  public boolean shouldShowByKind(@NotNull ErrorTreeElementKind kind) {
    // Re-reads the stored mode each time, so a setFilterMode call applies to the next refresh with
    // no cached state.
    return getFilterMode().isAllowed(kind);
  }

  @NotNull
  FilterMode getFilterMode() {
    return FilterMode.getModeOrDefault(myPropertiesComponent.getValue(FilterMode.PROPS_KEY, ""));
  }

  void setFilterMode(@NotNull FilterMode mode) {
    // Stores the enum name so getModeOrDefault can turn it back into a constant with valueOf.
    myPropertiesComponent.setValue(FilterMode.PROPS_KEY, mode.name());
  }

  @Override
  public boolean isToBuildChildrenInBackground(@NotNull Object element) {
    // Only the root's children are computed in the background; deeper levels are computed on the
    // calling thread.
    return element == myRoot;
  }

  @Override
  @Nullable
  public ErrorTreeElement getFirstMessage(@NotNull ErrorTreeElementKind kind) {
    // Returns null for a kind hidden by the current filter even when such a message exists.
    if (!shouldShowByKind(kind)) return null;
    synchronized (myLock) {
      return myFirstByKind.get(kind);
    }
  }

  /**
   * Groups are not removed one at a time; clear drops all of them together.
   */
  @Override
  public void removeGroup(String name) {
  }

  @Override
  public void removeElement(ErrorTreeElement element) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ErrorTreeElement @NotNull [] getChildElements(@NotNull Object element) {
    // Children of a non-section Xcode message bypass the filter, so expanding a warning in
    // ErrorsOnly mode still shows its nested notes.
    boolean parentIsXcodeMessage = element instanceof MyNavigatableMessageElement && !((MyNavigatableMessageElement)element).isSection();
    return getChildElements(element, child -> shouldShowByKind(child.getKind()) || parentIsXcodeMessage);
  }

  /**
   * Copies the filtered children into an array while holding the lock, so callers iterate a
   * snapshot; objects that are not tree elements have no children.
   */
  public ErrorTreeElement @NotNull [] getChildElements(@NotNull Object element, @NotNull Predicate<ErrorTreeElement> filterPredicate) {
    if (element instanceof ErrorTreeElement) {
      synchronized (myLock) {
        List<ErrorTreeElement> children = myChildren.get((ErrorTreeElement)element);
        return children.stream().filter(filterPredicate).toArray(ErrorTreeElement[]::new);
      }
    }
    return ErrorTreeElement.EMPTY_ARRAY;
  }

  @NotNull
  List<ErrorTreeElement> getWarningsOnly() {
    ErrorTreeElement root = getRootElement();
    // The root's kind becomes ERROR only when updateAncestorElementsKindIfNeeded propagates an
    // error all the way up, so this check stands for the build having errors.
    if (ErrorTreeElementKind.ERROR == root.getKind()) {
      // we have errors
      return Collections.emptyList();
    }

    List<ErrorTreeElement> result = new ArrayList<>();
    doCollectWarningsOnly(root, result);
    return result;
  }

  private void doCollectWarningsOnly(@NotNull ErrorTreeElement element, @NotNull List<ErrorTreeElement> result) {
    // Descends only through warning children: a warning nested under an INFO section is not
    // collected unless propagation has already turned that section into a WARNING.
    ErrorTreeElement[] warningChildren = getChildElements(element, child -> ErrorTreeElementKind.WARNING == child.getKind());
    Collections.addAll(result, warningChildren);
    for (ErrorTreeElement child : warningChildren) {
      doCollectWarningsOnly(child, result);
    }
  }

  @Override
  @Nullable
  public ErrorTreeElement getParentElement(@NotNull Object element) {
    // The root has no parent, even though myParents has no entry for it anyway.
    if (element == myRoot) return null;

    if (element instanceof ErrorTreeElement) {
      synchronized (myLock) {
        return myParents.get(element);
      }
    }
    return null;
  }

  @Override
  @NotNull
  public NodeDescriptor createDescriptor(@NotNull Object element, NodeDescriptor parentDescriptor) {
    // Every object in this tree is an ErrorTreeElement, so the cast holds for nodes this structure
    // produced.
    return new ErrorTreeNodeDescriptor(myProject, parentDescriptor, (ErrorTreeElement)element);
  }

  @Override
  public int getChildCount(GroupingElement groupingElement) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    // All four maps are cleared in one locked block so readers never see a partial tree.
    synchronized (myLock) {
      myGroups.clear();
      myChildren.clear();
      myParents.clear();
      myFirstByKind.clear();
    }
  }

  @Override
  @NotNull
  public ErrorTreeElement getRootElement() {
    return myRoot;
  }

  public boolean hasMessages(@NotNull Set<ErrorTreeElementKind> kinds) {
    synchronized (myLock) {
      // Scans every inserted element, groups included, across all levels of the tree.
      return myChildren.values().stream().anyMatch(element -> kinds.contains(element.getKind()));
    }
  }

  @NotNull
  private MyNavigatableMessageElement createNavigatableMessageElement(@NotNull BuildMessage message) {
    // Splits the message into display lines and resolves both the group path and the target path
    // to files; a path that does not resolve gives no grouping or no navigation.
    return createNavigatableMessageElement(message.getKind(),
                                           StringUtil.splitByLines(message.getMessage()),
                                           findFile(message.getPathGroup()),
                                           findFile(message.getPath()),
                                           message.getLine(),
                                           message.getColumn(),
                                           null, message.getXcodeDomainType(), message.isSection());
  }

  @NotNull
  private MyNavigatableMessageElement createNavigatableMessageElement(@NotNull ErrorTreeElementKind kind,
                                                                      String @NotNull [] text,
                                                                      @Nullable VirtualFile underFileGroup,
                                                                      @Nullable VirtualFile file,
                                                                      int line,
                                                                      int column,
                                                                      @Nullable Object data,
                                                                      @Nullable BuildMessage.Type messageType,
                                                                      boolean isSection) {
    // A message can only be navigated when its file resolved; otherwise clicking it does nothing.
    Navigatable navigatable = file != null ? new OpenFileDescriptor(myProject, file, line, column) : EmptyNavigatable.INSTANCE;
    int guiLine = line < 0 ? -1 : line + 1;
    int guiColumn = column < 0 ? -1 : column + 1;
    String rendererPrefix = NewErrorTreeViewPanel.createRendererPrefix(guiLine, guiColumn);
    String exportedPrefix = NewErrorTreeViewPanel.createExportPrefix(guiLine);
    // Groups are keyed by the file's presentable name, so two files with the same name share one
    // group.
    GroupingElement grouping = underFileGroup == null ? null
                                                      : getGroupingElement(underFileGroup.getPresentableName(), data, file);
    return new MyNavigatableMessageElement(kind, grouping, text, navigatable, exportedPrefix, rendererPrefix, messageType, isSection);
  }

  @Nullable
  private VirtualFile findFile(@Nullable String path) {
    // Relative paths are resolved against the project base directory, so src/a.m becomes
    // baseDir/src/a.m; with no base directory the lookup gives up.
    if (path == null) return null;

    if (!FileUtil.isAbsolute(path)) {
      VirtualFile baseDir = myProject.getBaseDir();
      if (baseDir == null) return null;

      path = new File(baseDir.getPath(), path).getPath();
    }

    final VirtualFile result = LocalFileSystem.getInstance().findFileByPath(path);
    // Binary files are not returned, so messages pointing at them get EmptyNavigatable and no file
    // group.
    if (result != null && result.getFileType().isBinary()) return null;

    return result;
  }

  @Override
  public ErrorTreeElement addMessage(@NotNull ErrorTreeElementKind kind,
                                     String @NotNull [] text,
                                     @Nullable VirtualFile underFileGroup,
                                     @Nullable VirtualFile file,
                                     int line,
                                     int column,
                                     @Nullable Object data) {
    // The element goes directly under the root; the group made for underFileGroup is only passed
    // to the element as its parent field.
    final NavigatableMessageElement element =
      createNavigatableMessageElement(kind, text, underFileGroup, file, line, column, data, null, false);
    insertChild(element, myRoot);

    return element;
  }

  @Override
  public List<Object> getGroupChildrenData(String groupName) {
    // No per-group child data is kept, so this returns null.
    return null;
  }

  @Override
  public void addFixedHotfixGroup(String text, List<? extends SimpleErrorData> children) {
  }

  @Override
  public void addHotfixGroup(HotfixData hotfixData, List<? extends SimpleErrorData> children, MutableErrorTreeView treeView) {
  }

  @Override
  public ErrorTreeElement addMessage(@NotNull ErrorTreeElementKind kind, String[] text, Object data) {
    // With no group name, the message is inserted directly under the root.
    return addNavigatableMessage(null, EmptyNavigatable.INSTANCE, kind, text, data, null, null, null);
  }

  @Override
  public ErrorTreeElement addNavigatableMessage(@Nullable String groupName,
                                                Navigatable navigatable,
                                                @NotNull ErrorTreeElementKind kind,
                                                String[] message,
                                                Object data,
                                                String exportText,
                                                String rendererTextPrefix,
                                                VirtualFile file) {
    // Creates the group under the root the first time its name is seen; the message then goes
    // under the group, or under the root when there is no group name.
    final GroupingElement grouping = getGroupingElement(groupName, data, file);
    final NavigatableMessageElement child;
    child = new NavigatableMessageElement(kind, grouping, message, navigatable, exportText, rendererTextPrefix);
    insertChild(child, ObjectUtils.notNull(grouping, myRoot));
    return child;
  }

  public void addNavigatableMessage(@NotNull String groupName, @NotNull NavigatableMessageElement navigatableMessageElement) {
    GroupingElement grouping = getGroupingElement(groupName, null, null);
    // groupName is non-null here, so getGroupingElement returns a group and the root fallback is
    // never taken.
    insertChild(navigatableMessageElement, ObjectUtils.notNull(grouping, myRoot));
  }

  @Nullable
  public GroupingElement lookupGroupingElement(String groupName) {
    synchronized (myLock) {
      return myGroups.get(groupName);
    }
  }

  @NotNull
  public List<ErrorTreeElement> addNavigatableMessage(@NotNull BuildMessage childMessage,
                                                      @Nullable BuildMessage parentMessage,
                                                      boolean groupByFiles) {
    // Only addNavigatableMessageFromBuildService fills the cache, so a non-null parentMessage is
    // found only if it was added that way earlier; otherwise a warning is logged and nothing is
    // inserted.
    ErrorTreeElement parentElement = parentMessage == null ?
                                     getRootElement() :
                                     myBuildMessageTreeElementsCache.get(parentMessage);

    if (parentElement != null) {
      // Both branches return the chain from the highest ancestor whose kind changed down to the
      // new element.
      return groupByFiles ? addNavigatableMessageGroupingByFiles(childMessage, parentElement) :
             addNavigatableMessageFromBuildService(childMessage, parentElement);
    }
    XCLog.LOG.warn("No parent build log element for " + parentMessage + " with child " + childMessage);
    return Collections.emptyList();
  }

  public void closeSection(@NotNull BuildMessage sectionMessage) {
    // A section that was never added through the build-service path is ignored.
    MyNavigatableMessageElement element = myBuildMessageTreeElementsCache.get(sectionMessage);
    if (element != null) element.close();
  }

  @NotNull
  private List<ErrorTreeElement> addNavigatableMessageGroupingByFiles(@NotNull BuildMessage message,
                                                                      @NotNull ErrorTreeElement parentTreeElement) {
    NavigatableMessageElement messageTreeElement = createNavigatableMessageElement(message);
    // At top level, the element goes under the file group resolved from its path group, or under
    // the root when none resolved.
    if (parentTreeElement == getRootElement()) {
      parentTreeElement = ObjectUtils.notNull(messageTreeElement.getParent(), myRoot);
    }
    // This element is attached to its parent before its children are attached. Their kind changes
    // therefore reach the ancestors.
    insertChild(messageTreeElement, parentTreeElement);
    // Each child recurses and runs its own kind propagation before the parent's call below.
    for (BuildMessage childMessage : message.getChildren()) {
      addNavigatableMessageGroupingByFiles(childMessage, messageTreeElement);
    }
    // Only the path from this element upward is returned; kind changes made by the recursive child
    // calls are not part of the list.
    return updateAncestorElementsKindIfNeeded(messageTreeElement, message.getKind());
  }

  @NotNull
  private List<ErrorTreeElement> addNavigatableMessageFromBuildService(@NotNull BuildMessage message, @NotNull ErrorTreeElement parentTreeElement) {
    // computeIfAbsent returns the cached element for a BuildMessage seen before, so a repeated add
    // inserts that same element again instead of building a new one.
    MyNavigatableMessageElement messageTreeElement =
      myBuildMessageTreeElementsCache.computeIfAbsent(message, this::createNavigatableMessageElement);
    insertChild(messageTreeElement, parentTreeElement);
    return updateAncestorElementsKindIfNeeded(messageTreeElement, message.getKind());
  }

  @NotNull
  private List<ErrorTreeElement> updateAncestorElementsKindIfNeeded(@NotNull ErrorTreeElement element, @NotNull ErrorTreeElementKind kind) {
    List<ErrorTreeElement> result = new ArrayList<>();
    result.add(element);
    // Stops at the first ancestor that keeps its kind, so ancestors above it are left unchanged
    // even if they could be raised.
    while ((element = getParentElement(element)) != null && shouldUpdateKind(element, kind)) {
      element.setKind(kind);
      result.add(element);
    }
    return ContainerUtil.reverse(result);
  }

  private static boolean shouldUpdateKind(@NotNull ErrorTreeElement element, @NotNull ErrorTreeElementKind newKind) {
    ErrorTreeElementKind parentKind = element.getKind();
    // ERROR is never downgraded and always wins, while WARNING raises only non-warning kinds: an
    // INFO parent with a WARNING child gives true, a WARNING parent with a WARNING child gives
    // false, and any parent with an INFO child gives false.
    return !parentKind.equals(ErrorTreeElementKind.ERROR) &&
           (newKind.equals(ErrorTreeElementKind.ERROR) ||
            newKind.equals(ErrorTreeElementKind.WARNING) && !parentKind.equals(ErrorTreeElementKind.WARNING));
  }

  private void insertChild(@NotNull ErrorTreeElement child, @NotNull ErrorTreeElement parent) {
    synchronized (myLock) {
      // Updates parent and child links in the same locked step so both maps stay consistent.
      myParents.put(child, parent);
      myChildren.put(parent, child);
      ErrorTreeElementKind childKind = child.getKind();
      // Records an element only when its kind has no entry yet, so getFirstMessage points at the
      // earliest one inserted.
      if (!myFirstByKind.containsKey(childKind)) {
        myFirstByKind.put(childKind, child);
      }
    }
  }

  @Nullable
  public GroupingElement getGroupingElement(@Nullable String groupName, @Nullable Object data, @Nullable VirtualFile file) {
    // Groups are created lazily; data and file from the first call for a name are kept, and later
    // calls with other values return that same group.
    if (groupName == null) return null;

    synchronized (myLock) {
      if (!myGroups.containsKey(groupName)) {
        GroupingElement result;
        result = new GroupingElement(groupName, data, file);
        myGroups.put(groupName, result);
        // insertChild takes myLock again, which works because Java monitors are reentrant.
        insertChild(result, myRoot);
        return result;
      }
      return myGroups.get(groupName);
    }
  }

  /**
   * Message element that caches its icon and recomputes it whenever its kind changes or its
   * section closes.
   */
  private static class MyNavigatableMessageElement extends NavigatableMessageElement {
    private final BuildMessage.Type myMessageType;
    private Icon myIcon;
    private boolean myIsClosed;
    private final boolean myIsSection;

    MyNavigatableMessageElement(@NotNull ErrorTreeElementKind kind,
                                @Nullable GroupingElement parent,
                                String[] message,
                                @NotNull Navigatable navigatable,
                                String exportText,
                                String rendererTextPrefix,
                                @Nullable BuildMessage.Type messageType,
                                boolean isSection) {
      super(kind, parent, message, navigatable, exportText, rendererTextPrefix);
      myMessageType = messageType;
      myIsSection = isSection;
      // Non-section messages start closed; sections stay open, showing a progress mark, until
      // close is called.
      myIsClosed = !isSection;
      setUpdatedIcon();
    }

    private boolean isSection() {
      return myIsSection;
    }

    @Override
    public void setKind(@NotNull ErrorTreeElementKind kind) {
      super.setKind(kind);
      // Recomputing here keeps the severity badge in step with kinds raised by propagation.
      setUpdatedIcon();
    }

    public void close() {
      myIsClosed = true;
      setUpdatedIcon();
    }

    private void setUpdatedIcon() {
      myIcon = getIcon(getKind(), myMessageType, myIsClosed);
    }

    @Nullable
    @Override
    public Icon getIcon() {
      return myIcon;
    }

    @NotNull
    @Override
    public String getPresentableText() {
      // Returns empty presentable text; the message lines are passed to the superclass constructor
      // instead.
      return "";
    }

    @Nullable
    private static Icon getIcon(@NotNull ErrorTreeElementKind kind, @Nullable BuildMessage.Type messageType, boolean isClosed) {
      if (messageType != null) {
        final Icon icon = getIconByMessageType(messageType);
        return isClosed ? decorateIconBySeverityKind(icon, kind) :new LayeredIcon(icon, AllIcons.Nodes.ProcessMark);
      }
      else if (isClosed) {
        return getIconByElementKind(kind);
      }
      return AllIcons.Nodes.ProcessMark;
    }

    @NotNull
    private static Icon getIconByMessageType(@NotNull BuildMessage.Type messageType) {
      Icon icon = null;
      switch (messageType) {
        // Target and CommandLineTool share one icon, and Bundle uses the plugin icon.
        case Library:
          icon = AppcodeIcons.Library;
          break;
        case Application:
          icon = AppcodeIcons.Application;
          break;
        case Bundle:
          icon = AppcodeIcons.Plugin;
          break;
        case Target:
        case CommandLineTool:
          icon = AppcodeIcons.Target;
          break;
        case PrepareBuild:
          icon = AllIcons.General.Information;
          break;
      }
      return icon;
    }

    @NotNull
    private static Icon decorateIconBySeverityKind(@NotNull Icon icon, @NotNull ErrorTreeElementKind kind) {
      switch (kind) {
        case ERROR:
          return new LayeredIcon(icon, AllIcons.Nodes.ErrorMark);
        case WARNING:
          return new LayeredIcon(icon, AllIcons.Nodes.WarningMark);
        // Every kind other than ERROR and WARNING, INFO and NOTE included, gets the done badge.
        default:
          return new LayeredIcon(icon, AllIcons.Nodes.DoneMark);
      }
    }

    @Nullable
    private static Icon getIconByElementKind(@NotNull ErrorTreeElementKind kind) {
      switch (kind) {
        case ERROR:
          return AllIcons.General.Error;
        case WARNING:
          return AllIcons.General.Warning;
        case INFO:
          return AllIcons.General.Information;
        case NOTE:
          return AllIcons.General.InspectionsOK;
      }
      // Kinds not listed above have no icon.
      return null;
    }
  }

  /**
   * View filter whose chosen constant name is kept in project properties under PROPS_KEY.
   */
  public enum FilterMode {
    /**
     * A null kind set means every kind is allowed.
     */
    AllMessages(null),
    IssuesOnly(ContainerUtil.set(ErrorTreeElementKind.ERROR, ErrorTreeElementKind.WARNING)),
    ErrorsOnly(ContainerUtil.set(ErrorTreeElementKind.ERROR));

    public static final String PROPS_KEY = "com.jetbrains.cidr.execution.build.XcodeBuildErrorTreeViewPanel.FilterMode";

    private final Set<ErrorTreeElementKind> myAllowedTreeElementKinds;

    FilterMode(@Nullable Set<ErrorTreeElementKind> allowedTreeElementKinds) {
      myAllowedTreeElementKinds = allowedTreeElementKinds;
    }

    boolean isAllowed(@NotNull ErrorTreeElementKind kind) {
      return myAllowedTreeElementKinds == null || myAllowedTreeElementKinds.contains(kind);
    }

    @NotNull
    public static FilterMode getModeOrDefault(@NotNull String propsValue) {
      // An empty stored value means AllMessages; any other value must match a constant name
      // exactly, or valueOf throws IllegalArgumentException.
      return !propsValue.isEmpty() ? valueOf(propsValue) : AllMessages;
    }
  }
}
