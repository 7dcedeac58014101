/*
 * Implements the project-view delete action for Xcode project items. Each selected object is
 * wrapped in a RemovableItem. From the kinds of items, deleteElement decides whether to only
 * detach references or also delete files from disk, and confirms with the user when needed. It
 * then deletes the files and removes the PBX references inside a write action.
 * safeToDeletePsiItems, fed by each item's getFilePsiElements, keeps a file for disk deletion only
 * when every reference to it or its descendants is being removed too. collectElements must run
 * before any file deletion, references are removed after it, and afterDelete hooks run last.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.DeleteProvider;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.util.DeleteHandler;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.AppCodeFileSymbolTablesCacheUtil;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetEntry;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSpec;
import com.jetbrains.cidr.xcode.model.xcassets.psi.ImageSetPsiElement;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * canDeleteElement decides whether the action is enabled; deleteElement runs the whole removal
 * flow.
 */
public class XcodeDeleteElementProvider implements DeleteProvider {
  @Override
  public void deleteElement(@NotNull DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);

    if (project == null) return;

    // Null when nothing is selected, when the main group is selected, or when any selected object
    // cannot be wrapped; in each case nothing happens.
    final List<RemovableItem> items = selectedItems(dataContext);
    if (items == null) return;

    // Base directories of all Xcode projects; used to judge whether a file lies inside a project
    // and may be deleted from disk.
    final List<VirtualFile> projectRoots = new ArrayList<>();
    for (PBXProjectFile projectFile : XcodeMetaData.getInstance(project).getAllProjects()) {
      projectRoots.add(projectFile.getBaseDir());
    }
    // The branches below test these in order: frameworks, then linked projects, then Swift package
    // files, then the general case. A selection of frameworks therefore never reaches the later
    // checks.
    boolean allItemsAreFrameworks = allItemsAreFrameworks(items);
    final boolean dropFromFilesystem;
    final boolean allItemsAreLinkedProjects = allItemsAreLinkedProjects(items);
    final boolean allItemsFromSwiftPackages = allItemsFromSwiftPackages(items, project);

    if (allItemsAreFrameworks) {
      String message = AppCodeBundle.message("project.view.are.you.sure.you.want.to.detach.selected.frameworks", items.size());
      final int choice = Messages.showOkCancelDialog(message, AppCodeBundle.message("project.view.remove.frameworks"), Messages.getQuestionIcon());
      // A choice of 0 is the OK button; any other answer cancels the whole operation.
      if (0 != choice) {
        return;
      }
      // Frameworks are only detached from the project; their files stay on disk.
      dropFromFilesystem = false;
    }
    else if (allItemsAreLinkedProjects) {
      String message = AppCodeBundle.message("project.view.are.you.sure.you.want.to.detach.selected.linked.projects", items.size());
      final int choice = Messages.showOkCancelDialog(message, AppCodeBundle.message("project.view.remove.linked.projects"),
                                                     Messages.getQuestionIcon());
      if (0 != choice) {
        return;
      }
      dropFromFilesystem = false;
    }
    else if (allItemsFromSwiftPackages) {
      // A selection made only of Swift package files goes straight to disk deletion, with no
      // reference-only warning shown here.
      dropFromFilesystem = true;
    }
    else {
      String message = null;

      // Mutable holder that starts TRUE, so files are deleted with their references unless a
      // warning condition below is hit.
      Ref<Boolean> modalDeleteFiles = new Ref<>(Boolean.TRUE);
      // Only the first matching condition sets the message, so later checks are skipped once one
      // applies.
      if (allItemsAreBrokenRefs(items)) {
        message = AppCodeBundle.message("project.view.files.do.not.exist");
      }
      else if (someItemsAreNotUnderProjectRoots(items, projectRoots)) {
        message = AppCodeBundle.message("project.view.some.files.are.not.under.the.project.root.folder.n");
      }
      else if (!canDeleteFiles(items)) {
        message = AppCodeBundle.message("project.view.some.files.can.t.be.deleted");
      }
      else if (!hasFilesUnderFolderRef(project, items)) {
        message = AppCodeBundle.message("project.view.some.files.are.under.folder.references.and.can.t.be.deleted");
        Messages.showWarningDialog(message, AppCodeBundle.message("remove.references", items.size()));
        return;
      }
      // Any warning switches to removing references only, and the user must confirm that.
      if (message != null) {
        modalDeleteFiles.set(Boolean.FALSE);
        message += AppCodeBundle.message("project.view.do.you.want.to.remove.selected.references.from.the.project", items.size());
        final int choice = Messages.showOkCancelDialog(
          message, AppCodeBundle.message("remove.references", items.size()), Messages.getQuestionIcon());
        if (0 != choice) {
          return;
        }
      }
      dropFromFilesystem = modalDeleteFiles.get();
    }

    // For frameworks and linked projects, collectElements already detaches them as a side effect.
    // That is why the return for those cases comes after this call.
    final Collection<PsiElement> fileElements = collectElements(items, allItemsAreFrameworks, allItemsAreLinkedProjects, project, projectRoots);
    if (allItemsAreFrameworks || allItemsAreLinkedProjects) return;

    // If no file passed the safety filter, the user is asked whether to remove only the
    // references. Otherwise a false result from deleteFiles stops the flow before any reference is
    // touched.
    if(dropFromFilesystem) {
      if (fileElements.isEmpty()) {
        String message = AppCodeBundle.message("project.view.do.you.want.to.remove.selected.references.from.the.project", items.size());
        int choice = Messages.showOkCancelDialog(message,
                                                 AppCodeBundle.message("remove.references", items.size()),
                                                 Messages.getQuestionIcon());
        if (0 != choice) {
          return;
        }
      }
      else if (!deleteFiles(fileElements, project)) {
        return;
      }
    }

    // Swift package files among the collected elements; they are passed to DeleteHandler again
    // inside the write action below, after the references are removed.
    final List<PsiElement> swiftPackageElements = ContainerUtil.filter(
      fileElements,
      element -> {
        VirtualFile file = PsiUtilCore.getVirtualFile(element);
        return file != null && SwiftPackageManagerWorkspace.getInstance(project).isFileFromSwiftPackage(file);
      }
    );

    // Root references from all items are gathered into one ReferenceRemover and removed together.
    // Only after that do the afterDelete hooks run, in a nested write action.
    ApplicationManager.getApplication().runWriteAction(() -> {
      final PBXProjectFileManipulator.ReferenceRemover referenceRemover = new PBXProjectFileManipulator.ReferenceRemover();
      for (RemovableItem item : items) {
        item.gatherRootReferencesToRemove(referenceRemover);
      }
      referenceRemover.removeAllReferences();
      DeleteHandler.deletePsiElement(swiftPackageElements.toArray(PsiElement.EMPTY_ARRAY), project, false);
      ApplicationManager.getApplication().runWriteAction(() -> {
        for (RemovableItem item : items) {
          item.afterDelete();
        }
      });
    });
  }

  /**
   * Returns null when there is no selection data, when the array is empty, or when any selected
   * item is the project's main group, so the main group can never be deleted.
   */
  @Nullable
  private static Object[] getSelectedObjects(@NotNull DataContext dataContext) {
    final Object[] elements = PlatformDataKeys.SELECTED_ITEMS.getData(dataContext);
    if (elements == null) return null;

    for (Object element : elements) {
      if (element instanceof PBXGroup && ((PBXGroup)element).isMainGroup()) return null;
    }
    return elements.length == 0 ? null : elements;
  }

  /**
   * Splits items by kind. With the frameworks flag set, each framework reference is removed from
   * every containing project and its root is dropped from the symbol table cache. With the
   * linked-projects flag set, the link is removed through its own project file. All other items
   * become candidates for the disk-deletion filter; when both flags are false, every item is a
   * candidate.
   */
  private static Collection<PsiElement> collectElements(final List<RemovableItem> items,
                                                        final boolean allItemsAreFrameworks,
                                                        boolean allItemsAreLinkedProjects,
                                                        final Project project,
                                                        final List<VirtualFile> projectRoots) {

    final Set<RemovableItem> candidates = new HashSet<>();
    for (RemovableItem item : items) {
      final PBXReference ref = item.getRef();
      if (allItemsAreFrameworks && ref != null && ref.isFramework()) {
        final VirtualFile frameworkRoot = ref.findFile();
        for (PBXProjectFile each : item.getContainingProjects()) {
          WriteAction.run(() -> each.getManipulator().removeReference(ref));
        }
        if (frameworkRoot != null) {
          AppCodeFileSymbolTablesCacheUtil.removeFramework(project, frameworkRoot);
        }
      }
      else if (allItemsAreLinkedProjects && ref != null) {
        WriteAction.run(() -> ref.getFile().getManipulator().removeLinkedProject(ref));
      }
      else {
        candidates.add(item);
      }
    }

    return safeToDeletePsiItems(project, candidates, projectRoots);
  }

  /**
   * Each item reports its PSI files and adds the references that would disappear to
   * referencesToRemove. Files outside the project roots are dropped unless they come from a Swift
   * package or have no virtual file. Items that are always safe go straight to the result; the
   * rest must pass the reference check below.
   */
  @SuppressWarnings("Duplicates")
  @NotNull
  protected static Set<PsiElement> safeToDeletePsiItems(@NotNull final Project project,
                                                        @NotNull final Set<RemovableItem> items,
                                                        @NotNull final List<VirtualFile> projectRoots) {
    final Set<PBXReference> referencesToRemove = new HashSet<>();

    final XcodeMetaData xcodeMetaData = XcodeMetaData.getInstance(project);

    final Set<PsiElement> result = new THashSet<>();
    final Set<PsiFileSystemItem> candidates = new THashSet<>();

    for (RemovableItem item : items) {
      final List<? extends PsiFileSystemItem> elements = item.getFilePsiElements(project, referencesToRemove);
      final boolean psiItemAlwaysSafeToDelete = item.isAlwaysSafeToDelete();
      for (PsiFileSystemItem element : elements) {
        VirtualFile virtualFile = element.getVirtualFile();
        if (virtualFile == null ||
            isUnderProjectRoots(virtualFile, projectRoots, false) ||
            SwiftPackageManagerWorkspace.getInstance(project).isFileFromSwiftPackage(virtualFile)) {
          if (psiItemAlwaysSafeToDelete) {
            result.add(element);
          }
          else {
            candidates.add(element);
          }
        }
      }
    }

    if (candidates.isEmpty()) return result;

    // Groups the remaining candidates by virtual file and drops those whose file is missing or
    // invalid, so the check below walks each file once.
    final THashMap<VirtualFile, Set<PsiFileSystemItem>> virtualFileToPsiItemMap = new THashMap<>();
    for (PsiFileSystemItem item : new ArrayList<>(candidates)) {
      VirtualFile eachVirtualFile = item.getVirtualFile();
      if (eachVirtualFile == null || !eachVirtualFile.isValid()) {
        candidates.remove(item);
        continue;
      }

      Set<PsiFileSystemItem> psiItems = virtualFileToPsiItemMap.get(eachVirtualFile);
      if (psiItems == null) {
        psiItems = new THashSet<>();
        virtualFileToPsiItemMap.put(eachVirtualFile, psiItems);
      }
      psiItems.add(item);
    }

    // a candidate stays only if every reference to it or its descendants is being removed as well
    for (VirtualFile virtualFile : virtualFileToPsiItemMap.keySet()) {
      for (VirtualFile eachChild : fileDescendants(virtualFile)) {
        // Example: a group being removed references foo.m, but another group elsewhere also
        // references foo.m. findAllReferences then returns a reference that is not in the set, so
        // foo.m stays on disk. For a directory, one such descendant keeps the whole directory.
        if (!referencesToRemove.containsAll(xcodeMetaData.findAllReferences(eachChild))) {
          final Set<PsiFileSystemItem> psiItems = virtualFileToPsiItemMap.get(virtualFile);
          if (psiItems == null) continue;
          candidates.removeAll(psiItems);
          // Once no candidates are left, the rest of the walk cannot change the result.
          if (candidates.isEmpty()) return result;
        }
      }
    }

    result.addAll(candidates);
    return result;
  }

  /**
   * A plain file yields only itself; a directory yields the files collected by a recursive walk of
   * it.
   */
  @NotNull
  private static List<VirtualFile> fileDescendants(@NotNull VirtualFile file) {
    if (!file.isDirectory()) return Collections.singletonList(file);

    final List<VirtualFile> result = new ArrayList<>();
    VfsUtil.processFilesRecursively(file, eachFile -> {
      result.add(eachFile);
      return true;
    });
    return result;
  }

  /**
   * Returns true as soon as any element became invalid after DeleteHandler ran, meaning something
   * was deleted. It returns false when all elements are still valid, for example after the user
   * cancelled. An empty collection gives true.
   */
  private static boolean deleteFiles(Collection<PsiElement> fileElements, Project project) {
    DeleteHandler.deletePsiElement(fileElements.toArray(PsiElement.EMPTY_ARRAY), project);
    for (PsiElement element : fileElements) {
      if (!element.isValid()) return true;
    }
    return fileElements.isEmpty();
  }

  /**
   * A null collection gives false and an empty one gives true. The selection is never empty here,
   * because each wrapped object adds at least one item.
   */
  private static boolean everyItem(Collection<RemovableItem> items, Condition<RemovableItem> cond) {
    if (items == null) return false;

    for (RemovableItem item : items) {
      if (!cond.value(item)) return false;
    }
    return true;
  }

  @Nullable
  private static List<RemovableItem> selectedItems(@NotNull DataContext dataContext) {
    final Object[] elements = getSelectedObjects(dataContext);
    if (elements == null || elements.length == 0) return null;
    return removableItems(elements);
  }

  /**
   * The whole result becomes null if any element is null or cannot be wrapped, so a single
   * unsupported object disables deletion for the entire selection.
   */
  protected static List<RemovableItem> removableItems(Object... elements) {
    final ArrayList<RemovableItem> result = new ArrayList<>();
    for (final Object element : elements) {
      if (element == null) {
        return null;
      }
      if (!collectRemovableItems(element, result)) {
        return null;
      }
    }
    return result;
  }

  /**
   * Returns true only when at least one item was added. An ImageSetEntry adds one item for each
   * image spec that is unassigned or has a file, and returns false if none qualifies. Plain files
   * get canBeRemovedFromProjectView true only when they come from a Swift package.
   */
  protected static boolean collectRemovableItems(@NotNull final Object element, @NotNull final List<RemovableItem> result) {
    if (element instanceof ImageSetPsiElement) {
      return result.add(new PsiFileRemovableItem(((ImageSetPsiElement)element).getDirectory(), true));
    }
    else if (element instanceof ImageSetEntry) {
      final int sizeBefore = result.size();
      ((ImageSetEntry)element).processImageSpecs(imageSpec -> {
        if(imageSpec.isUnassigned() || imageSpec.findFile() != null) {
          result.add(new ImageSpecRemovableItem(imageSpec));
        }
        return true;
      });
      return sizeBefore < result.size();
    }
    else if (element instanceof PsiFileSystemItem) {
      final PsiFileSystemItem fileSystemItem = (PsiFileSystemItem)element;
      boolean isFromSwiftPackage =
        SwiftPackageManagerWorkspace.getInstance(fileSystemItem.getProject()).isFileFromSwiftPackage(fileSystemItem.getVirtualFile());
      if (isFromSwiftPackage) {
        return result.add(new PsiFileRemovableItem(fileSystemItem, true));
      }
      return result.add(new PsiFileRemovableItem(fileSystemItem, false));
    }
    else if (element instanceof PBXFileReference) {
      return result.add(new PbxReferenceRemovableItem((PBXFileReference)element));
    }
    else if (element instanceof PBXGroup) {
      return result.add(new PbxGroupRemovableItem((PBXGroup)element));
    }
    else {
      return false;
    }
  }

  /**
   * Disabled while indexing (dumb mode), when there is no project, no usable selection, or no
   * current pane. In the Cidr.FilesView pane, a selection made only of frameworks is refused.
   */
  @Override
  public boolean canDeleteElement(@NotNull DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) return false;
    if (DumbService.isDumb(project)) return false;

    final List<RemovableItem> items = selectedItems(dataContext);
    if (items == null) return false;

    final ProjectView projectView = ProjectView.getInstance(project);
    final AbstractProjectViewPane viewPane = projectView.getCurrentProjectViewPane();
    if (viewPane == null) return false;
    return !"Cidr.FilesView".equals(viewPane.getId()) || !allItemsAreFrameworks(items);
  }

  /**
   * Delegates to each item's canRemove; one refusing item makes the whole selection fail this
   * check.
   */
  private static boolean canDeleteFiles(final Collection<RemovableItem> items) {
    return everyItem(items, item -> item.canRemove());
  }

  /**
   * Always true in the Cidr.FilesView pane. In any other pane it is false as soon as one
   * plain-file item carries a false canBeRemovedFromProjectView flag, which makes deleteElement
   * warn and stop.
   */
  private static boolean hasFilesUnderFolderRef(Project project, Collection<RemovableItem> items) {
    if ("Cidr.FilesView".equals(ProjectView.getInstance(project).getCurrentViewId())) {
      return true;
    }
    return everyItem(items, item -> {
      if (item instanceof PsiFileRemovableItem) {
        if (!((PsiFileRemovableItem)item).canBeRemovedFromProjectView()) return false;
      }
      return true;
    });
  }

  /**
   * True only if every item has a PBX reference that is a linked project; plain file items have no
   * reference, so they make this false.
   */
  public static boolean allItemsAreLinkedProjects(Collection<RemovableItem> items) {
    return everyItem(items, item -> {
      final PBXReference ref = item.getRef();
      return ref != null && ref.isLinkedProject();
    });
  }

  public static boolean allItemsFromSwiftPackages(@NotNull Collection<RemovableItem> items, @NotNull Project project) {
    final SwiftPackageManagerWorkspace spmWorkspace = SwiftPackageManagerWorkspace.getInstance(project);

    // Only file-based items (including image specs) with a non-null PSI item can qualify, so any
    // PBX reference or group in the selection makes this false.
    return ContainerUtil.all(items, item -> {
      final PsiFileSystemItem fileSystemItem = item instanceof PsiFileRemovableItem ? ((PsiFileRemovableItem)item).myItem : null;
      return fileSystemItem != null && spmWorkspace.isFileFromSwiftPackage(fileSystemItem.getVirtualFile());
    });
  }

  public static boolean allItemsAreFrameworks(Collection<RemovableItem> items) {
    return everyItem(items, item -> {
      final PBXReference ref = item.getRef();
      return ref != null && ref.isFramework();
    });
  }

  /**
   * Only PBX reference and group items can count as broken, so a selection that also contains
   * plain files never triggers the missing-files message.
   */
  private static boolean allItemsAreBrokenRefs(final Collection<RemovableItem> items) {
    return everyItem(items, item -> (item instanceof PbxReferenceRemovableItem || item instanceof PbxGroupRemovableItem) &&
                           item.isBrokenReference());
  }

  /**
   * strict is passed as false, so a file equal to a root counts as being under it.
   */
  private static boolean isUnderProjectRoots(final VirtualFile file, final List<VirtualFile> projectRoots, boolean strict) {
    for (VirtualFile root : projectRoots) {
      if (VfsUtilCore.isAncestor(root, file, strict)) return true;
    }
    return false;
  }

  private static boolean someItemsAreNotUnderProjectRoots(final Collection<RemovableItem> items, final List<VirtualFile> projectRoots) {
    return !everyItem(items, item -> item.isUnderProjectRoots(projectRoots));
  }

  /**
   * Uniform view over the kinds of selection entries, so the flow above can query, detach and
   * post-process them without knowing their kind.
   */
  protected abstract static class RemovableItem {
    public abstract boolean canRemove();

    public abstract boolean isBrokenReference();

    public abstract boolean isUnderProjectRoots(final List<VirtualFile> projectRoots);

    @Nullable
    public abstract PBXReference getRef();

    /**
     * Adds only the references this item removes directly, while getFilePsiElements also records
     * every reference that would disappear with it.
     */
    public abstract void gatherRootReferencesToRemove(PBXProjectFileManipulator.ReferenceRemover referenceRemover);

    public abstract List<? extends PsiFileSystemItem> getFilePsiElements(@NotNull Project project,
                                                                         @NotNull Set<PBXReference> referencesToRemove);

    @NotNull
    public abstract Collection<PBXProjectFile> getContainingProjects();

    /**
     * True skips the check for outside references, leaving only the project-root test.
     */
    public abstract boolean isAlwaysSafeToDelete();

    /**
     * Runs inside the write action after all references are removed.
     */
    public abstract void afterDelete();
  }

  private static class PsiFileRemovableItem extends RemovableItem {
    /**
     * May be null, for example for an image spec that has no file.
     */
    @Nullable protected final PsiFileSystemItem myItem;
    private final boolean myCanBeRemovedFromProjectView;

    private PsiFileRemovableItem(@Nullable PsiFileSystemItem item, boolean canBeRemovedFromProjectView) {
      myItem = item;
      myCanBeRemovedFromProjectView = canBeRemovedFromProjectView;
    }

    private boolean canBeRemovedFromProjectView() {
      return myCanBeRemovedFromProjectView;
    }

    @Nullable
    @Override
    public PBXReference getRef() {
      return null;
    }

    @Override
    public boolean canRemove() {
      // A missing item or missing virtual file counts as removable; otherwise the file must still
      // be valid.
      if (myItem == null) return true;
      final VirtualFile file = myItem.getVirtualFile();
      return file == null || file.isValid();
    }

    @Override
    public boolean isBrokenReference() {
      return !canRemove();
    }

    @Override
    public boolean isUnderProjectRoots(final List<VirtualFile> projectRoots) {
      // A missing item or virtual file is treated as lying under the roots, so it never triggers
      // the outside-roots warning.
      if (myItem == null) return true;
      final VirtualFile vFile = myItem.getVirtualFile();
      return vFile == null || XcodeDeleteElementProvider.isUnderProjectRoots(vFile, projectRoots, false);
    }

    @Override
    public void gatherRootReferencesToRemove(PBXProjectFileManipulator.ReferenceRemover referenceRemover) {
      if (myItem == null) return;
      final VirtualFile vFile = myItem.getVirtualFile();
      // Invalid or missing files contribute nothing, because their paths cannot be walked.
      if (vFile == null || !vFile.isValid()) return;

      final List<String> pathsToRemove = new ArrayList<>();
      // Collects the path of the file and of every descendant, and registers them in every
      // project, since any project may reference those paths.
      VfsUtil.processFilesRecursively(vFile, file -> {
        pathsToRemove.add(file.getPath());
        return true;
      });

      for (PBXProjectFile each : getContainingProjects()) {
        referenceRemover.addReferencesForPaths(each, pathsToRemove);
      }
    }

    @Override
    public List<? extends PsiFileSystemItem> getFilePsiElements(@NotNull Project project,
                                                                @NotNull Set<PBXReference> referencesToRemove) {
      // A throwaway remover is used only to turn this item's paths into references, which are then
      // added to the shared set.
      final PBXProjectFileManipulator.ReferenceRemover removeRoot = new PBXProjectFileManipulator.ReferenceRemover();
      gatherRootReferencesToRemove(removeRoot);
      removeRoot.gatherAllReferences(referencesToRemove);
      return myItem == null ? Collections.emptyList() : Collections.singletonList(myItem);
    }

    @Override
    @NotNull
    public Collection<PBXProjectFile> getContainingProjects() {
      // A plain file is not tied to one project, so all projects in the workspace are searched.
      if (myItem != null) {
        final XcodeMetaData xcodeMetaData = XcodeMetaData.getInstance(myItem.getProject());
        //noinspection unchecked
        return xcodeMetaData.getAllProjects();
      }
      else {
        //noinspection unchecked
        return Collections.emptyList();
      }
    }

    @Override
    public boolean isAlwaysSafeToDelete() {
      // File-based items skip the reference check, so their files are deleted once they pass the
      // root filter.
      return true;
    }

    @Override
    public void afterDelete() {
    }
  }

  /**
   * The file comes from the spec and may be null when the spec is unassigned; after references are
   * removed, the spec deletes itself if it is no longer used.
   */
  private static final class ImageSpecRemovableItem extends PsiFileRemovableItem {
    @NotNull private final ImageSpec myImageSpec;

    private ImageSpecRemovableItem(@NotNull ImageSpec imageSpec) {
      super(imageSpec.findFile(), true);
      myImageSpec = imageSpec;
    }

    @Override
    public void afterDelete() {
      myImageSpec.deleteIfNotUsed();
    }
  }

  private static final class PbxReferenceRemovableItem extends RemovableItem {
    @NotNull private final PBXFileReference myRef;

    private PbxReferenceRemovableItem(@NotNull PBXFileReference ref) {
      myRef = ref;
    }

    @NotNull
    @Override
    public PBXFileReference getRef() {
      return myRef;
    }

    @Override
    public boolean canRemove() {
      // References in the DEVELOPER_DIR or SDKROOT source trees are refused, which blocks the
      // reference-only fallback as well.
      final String sourceTree = myRef.getSourceTree();
      return !"DEVELOPER_DIR".equals(sourceTree) && !"SDKROOT".equals(sourceTree);
    }

    @Override
    public boolean isBrokenReference() {
      final VirtualFile file = myRef.findFile();
      return file == null || !file.isValid();
    }

    @Override
    public boolean isUnderProjectRoots(final List<VirtualFile> projectRoots) {
      final VirtualFile file = myRef.findFile();
      // A reference whose file cannot be found is treated as lying under the roots.
      return file == null || XcodeDeleteElementProvider.isUnderProjectRoots(file, projectRoots, false);
    }

    @Override
    public void gatherRootReferencesToRemove(PBXProjectFileManipulator.ReferenceRemover referenceRemover) {
      referenceRemover.addReference(myRef);
    }

    @Override
    public List<? extends PsiFileSystemItem> getFilePsiElements(@NotNull Project project,
                                                                @NotNull Set<PBXReference> referencesToRemove) {
      // The reference is recorded even when no PSI element exists, so the files it shares with
      // others are still judged correctly.
      referencesToRemove.add(myRef);
      final PsiFileSystemItem psiItem = myRef.findPsiElement();
      if (psiItem != null && psiItem.isValid()) {
        return Collections.singletonList(psiItem);
      }
      else {
        return Collections.emptyList();
      }
    }

    @NotNull
    @Override
    public Collection<PBXProjectFile> getContainingProjects() {
      // A reference lives in exactly one project file.
      return Collections.singleton(myRef.getFile());
    }

    @Override
    public boolean isAlwaysSafeToDelete() {
      return false;
    }

    @Override
    public void afterDelete() {
    }
  }

  private static final class PbxGroupRemovableItem extends RemovableItem {
    @NotNull private final PBXGroup myGroup;

    private PbxGroupRemovableItem(@NotNull PBXGroup group) {
      myGroup = group;
    }

    @NotNull
    @Override
    public PBXReference getRef() {
      return myGroup;
    }

    @Override
    public boolean canRemove() {
      // Groups never block removal; a missing folder only matters for isBrokenReference.
      return true;
    }

    @Override
    public boolean isBrokenReference() {
      // Virtual groups have no folder on disk, so they are never reported as broken.
      if (myGroup.isVirtual()) return false;
      final VirtualFile file = myGroup.findFile();
      return file == null || !file.isValid();
    }

    @Override
    public boolean isUnderProjectRoots(final List<VirtualFile> projectRoots) {
      return true;
    }

    @Override
    public void gatherRootReferencesToRemove(PBXProjectFileManipulator.ReferenceRemover referenceRemover) {
      referenceRemover.addReference(myGroup);
    }

    @Override
    public List<? extends PsiFileSystemItem> getFilePsiElements(@NotNull Project project,
                                                                @NotNull Set<PBXReference> referencesToRemove) {
      final List<PsiFileSystemItem> result = new ArrayList<>();
      // Records every reference under the group, including the references of virtual entries,
      // which add no file. A PSI element for a group is replaced by its directory's PSI element,
      // so folder-backed groups are judged as directories.
      myGroup.processWithChildren(reference -> {
        referencesToRemove.add(reference);
        if (reference.isVirtual()) return true;
        PsiFileSystemItem psiElement = reference.findPsiElement();
        if (psiElement instanceof PbxGroupPsiElement) {
          psiElement = ((PbxGroupPsiElement)psiElement).getDirectoryPsiElement();
        }
        if (psiElement != null) {
          result.add(psiElement);
        }
        return true;
      });
      return result;
    }

    @NotNull
    @Override
    public Collection<PBXProjectFile> getContainingProjects() {
      return Collections.singleton(myGroup.getFile());
    }

    @Override
    public boolean isAlwaysSafeToDelete() {
      return false;
    }

    @Override
    public void afterDelete() {
    }
  }
}
