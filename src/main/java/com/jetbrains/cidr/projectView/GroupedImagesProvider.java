/*
 * Rewrites project-view children so that image files whose names reduce to the same base name
 * through XcodeGroupedImageNaming.iconBaseName collapse into one GroupedImagesNode. A first pass
 * groups the image nodes by base name. A second pass rebuilds the list in the original order and
 * puts each group where its first member was. Children of a grouped node or of a variant group are
 * returned untouched.
 */
package com.jetbrains.cidr.projectView;

import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.xcode.XcodeGroupedImageNaming;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXVariantGroup;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GroupedImagesProvider implements TreeStructureProvider {
  @NotNull
  @Override
  public Collection<AbstractTreeNode<?>> modify(@NotNull final AbstractTreeNode<?> parent,
                                                @NotNull final Collection<AbstractTreeNode<?>> children,
                                                final ViewSettings settings) {
    if (parent instanceof GroupedImagesNode) return children;
    if (parent.getValue() instanceof PBXVariantGroup) return children;

    boolean modificationsMayHaveBeenDone = false;

    final MultiMap<String, XcodeViewNode> groups = new MultiMap<>();
    final Set<AbstractTreeNode<?>> victims = new ReferenceOpenHashSet<>();

    for (AbstractTreeNode child : children) {
      final VirtualFile vFile = iconFileForNode(child);
      if (vFile != null) {
        final String name = vFile.getName();
        final String baseName = XcodeGroupedImageNaming.iconBaseName(name);
        // This compares references, not contents. The flag is set once iconBaseName returns a
        // different String object than the name it was given.
        modificationsMayHaveBeenDone = modificationsMayHaveBeenDone | baseName != name;
        groups.putValue(baseName, (XcodeViewNode) child);
        victims.add(child);
      }
    }

    // If the flag was never set, the input collection is returned unchanged and no new list is
    // built.
    if (!modificationsMayHaveBeenDone) return children;

    final List<AbstractTreeNode<?>> answer = new ArrayList<>();

    for (AbstractTreeNode child : children) {
      if (!victims.contains(child)) {
        answer.add(child);
        continue;
      }

      final VirtualFile vFile = iconFileForNode(child);
      assert vFile != null;
      String name = XcodeGroupedImageNaming.iconBaseName(vFile.getName());
      final Collection<XcodeViewNode> nodes = groups.get(name);

      // A base name held by a single image keeps its original node.
      if (nodes.size() == 1) {
        answer.add(child);
        continue;
      }

      // The first member reached emits the group and removes its key, so later members find no
      // entries and fall through both size checks. For example, three images with one base name
      // yield one node holding all three at the first one's position.
      if (nodes.size() >= 2) {
        final XcodeViewNode representative = nodes.iterator().next();
        final PBXFileReference value = (PBXFileReference) representative.getValue();
        if (value != null) {
          answer.add(new GroupedImagesNode(parent.getProject(), value, settings, nodes));
        }
        groups.remove(name);
      }
    }

    return answer;
  }

  @Nullable
  private static VirtualFile iconFileForNode(final AbstractTreeNode node) {
    // Only nodes whose value is a PBXFileReference resolving to an image file qualify; any other
    // node yields null and is passed through as is.
    Object value = node.getValue();
    if (!(value instanceof PBXFileReference)) return null;

    PBXFileReference fileRef = (PBXFileReference) value;
    final VirtualFile file = fileRef.findFile();
    return file != null && XcodeGroupedImageNaming.isImageFile(file) ? file : null;
  }
}
