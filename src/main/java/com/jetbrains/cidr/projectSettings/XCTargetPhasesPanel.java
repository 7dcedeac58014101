/*
 * Builds the "Build Phases" tab for a target, with one table group per copy-files, sources,
 * resources or frameworks phase listing that phase's build files. A file can be removed from the
 * target with the toolbar's remove button, or added by dropping project-view elements onto a
 * table. Both paths change the project file in a write action and then reload the table from the
 * phase. getReferencesToAdd maps dropped PSI elements to file references in the target's project
 * file, and both the drop-possible check and the drop handler use it. The cell renderer and the
 * speed search both take their text from the project-view presentation of each file's reference.
 */
package com.jetbrains.cidr.projectSettings;

import com.intellij.ide.dnd.DnDDropHandler;
import com.intellij.ide.dnd.DnDEvent;
import com.intellij.ide.dnd.DnDSupport;
import com.intellij.ide.dnd.DnDTargetChecker;
import com.intellij.ide.dnd.TransferableWrapper;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.table.JBTable;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.projectView.XcodeProjectItemPresenter;
import com.jetbrains.cidr.ui.AutoResizeableTablePanel;
import com.jetbrains.cidr.xcode.model.PBXBuildFile;
import com.jetbrains.cidr.xcode.model.PBXBuildPhase;
import com.jetbrains.cidr.xcode.model.PBXFileReference;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class XCTargetPhasesPanel extends XCTargetBaseSettingsPanel {
  XCTargetPhasesPanel() {
    super("Build Phases", AppCodeBundle.message("project.settings.build.phases"));
  }

  @Override
  protected void createSettingsGroups(@NotNull XCProjectSettingsPanel.TargetItem item,
                                      @NotNull List<Pair<@NlsContexts.BorderTitle String, JPanel>> groups) {
    final PBXTarget target = item.target;
    // An item without a target gets no phase groups at all.
    if (target == null) {
      return;
    }

    // Phases of any other type are skipped and get no table.
    List<PBXBuildPhase.PhaseType> supportedPhases =
      Arrays.asList(PBXBuildPhase.Type.COPY_FILES, PBXBuildPhase.Type.SOURCES, PBXBuildPhase.Type.RESOURCES, PBXBuildPhase.Type.FRAMEWORKS);

    List<PBXBuildPhase> phases = target.getBuildPhases();
    // Each pass creates its own table, model and listeners, all of which capture eachPhase, so
    // every handler stays tied to the phase it was built for.
    for (final PBXBuildPhase eachPhase : phases) {
      if (!supportedPhases.contains(eachPhase.getType())) {
        continue;
      }

      final JPanel group = new JPanel(new BorderLayout());

      // The single column returns the build file itself; the renderer and the speed search turn it
      // into text.
      ColumnInfo<PBXBuildFile, PBXBuildFile> column = new ColumnInfo<PBXBuildFile, PBXBuildFile>(AppCodeBundle.message("project.settings.column.name.name")) {
        @Override
        @Nullable
        public PBXBuildFile valueOf(PBXBuildFile buildFile) {
          return buildFile;
        }
      };

      final JBTable table = new JBTable();
      final ListTableModel<PBXBuildFile> model = new ListTableModel<PBXBuildFile>(column);
      table.setModel(model);

      ToolbarDecorator targetsTableDecorator = ToolbarDecorator.createDecorator(table);
      targetsTableDecorator
        .disableDownAction()
        .disableUpAction()
        .disableAddAction()
        .setRemoveAction(new AnActionButtonRunnable() {
          @Override
          public void run(AnActionButton button) {
            List<PBXBuildFile> items = new ArrayList<>();
            for(int each : table.getSelectedRows()) {
              // Null cell values are skipped, so only real build files are passed to the
              // manipulator.
              ContainerUtil.addIfNotNull(items, (PBXBuildFile)table.getModel().getValueAt(each, 0));
            }
            // The selected files are removed from this target only. The model holds a separate
            // list, so it is reloaded from the phase right after.
            WriteAction.runAndWait(() -> target.getFile().getManipulator().removeFromTargets(items, Collections.singletonList(target)));
            model.setItems(eachPhase.getFiles());
            FUCounterUsageLogger.getInstance().logEvent("appcode.projectSettings", "removedFromPhase");
          }
        }).setRemoveActionName(AppCodeBundle.message("project.settings.remove.items"));

      JPanel tablePanel = new AutoResizeableTablePanel(table, targetsTableDecorator.createPanel(), targetsTableDecorator.getActionsPanel(), 3, 20);
      targetsTableDecorator.getActionsPanel()
        .add(new JBLabel(AppCodeBundle.message("project.settings.use.drag.n.drop.to.add"), UIUtil.ComponentStyle.MINI, UIUtil.FontColor.BRIGHTER), BorderLayout.EAST);

      // Shown when the phase has no files, and names the phase type so empty tables can be told
      // apart.
      table.getEmptyText().setText(AppCodeBundle.message("project.settings.no.0", eachPhase.getType().getName()));

      group.add(tablePanel);

      // With a single column a header adds nothing, and zero intercell spacing keeps rows looking
      // like a plain list.
      table.setTableHeader(null);
      table.setIntercellSpacing(JBUI.emptySize());

      table.setDefaultRenderer(Object.class, new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          PBXReference reference = null;
          if (value instanceof PBXBuildFile) {
            reference = ((PBXBuildFile)value).getFileRef();
          }
          // A build file without a file reference is drawn as an invalid-reference message in
          // error colors instead of being left blank.
          if (reference == null) {
            append(AppCodeBundle.message("project.settings.invalid.reference"),
                   SimpleTextAttributes.ERROR_ATTRIBUTES);
          } else {
            PresentationData presentation = new PresentationData();
            // Icon, foreground color and text come from the same presenter used for project items,
            // so rows look like their tree entries.
            XcodeProjectItemPresenter.getPresentation(target.getFile().getProject(), presentation, reference);

            setIcon(presentation.getIcon(false));
            setTransparentIconBackground(true);
            setForeground(presentation.getForcedTextForeground());
            String text = presentation.getPresentableText();
            if (text != null) {
              append(text);
            }
          }
        }
      });

      // The table accepts drops only and never starts a drag of its own.
      DnDSupport.createBuilder(table)
        .disableAsSource()
        .setTargetChecker(new DnDTargetChecker() {
          @Override
          public boolean update(DnDEvent event) {
            // References are recomputed on every drag update. A drop is offered only when at least
            // one dropped element resolves to a file reference in the target's project file.
            List<PBXReference> refsToAdd = getReferencesToAdd(event, target);

            if (!refsToAdd.isEmpty()) {
              event.setDropPossible(true);

              event.setHighlighting(table, DnDEvent.DropTargetHighlightingType.RECTANGLE);
              return true;
            }
            return false;
          }
        })
        .setDropHandler(new DnDDropHandler() {
          @Override
          public void drop(DnDEvent event) {
            WriteAction.runAndWait(() -> {
              PBXProjectFileManipulator manipulator = target.getFile().getManipulator(false);
              try {
                List<PBXReference> refsToAdd = getReferencesToAdd(event, target);
                // The labeled continue skips a reference that already has a build file in this
                // phase, so dropping the same file again adds no duplicate. A build file in
                // another phase does not block it: a file already in Resources can still be
                // dropped into Sources.
                nextItem:
                for(PBXReference each : refsToAdd) {
                  List<PBXBuildFile> existingBuildFiles = target.getFile().getBuildFilesFor(each);
                  for(PBXBuildFile eachExistingBuildFile : existingBuildFiles) {
                    if (eachExistingBuildFile.getPhase() == eachPhase) {
                      continue nextItem;
                    }
                  }
                  manipulator.addToTarget(target,
                                          each,
                                          eachPhase.getType());
                }
              }
              finally {
                // Notifications held back by this manipulator are fired in finally, so listeners
                // still learn of files added before an exception stopped the loop.
                manipulator.firePendingNotifications();
              }
            });
            // The reload happens after the write action has finished, so the phase's file list
            // already includes the new entries.
            model.setItems(eachPhase.getFiles());
            FUCounterUsageLogger.getInstance().logEvent("appcode.projectSettings", "addedToPhase");
          }
        }).install();

      model.setItems(eachPhase.getFiles());
      int size = eachPhase.getFiles().size();
      // The caption combines the phase type name with the file count taken when the group is
      // built.
      String caption = AppCodeBundle.message("project.settings.phase.caption", eachPhase.getType().getName(), size);
      groups.add(Pair.create(caption, group));

      // Speed search matches the same text the renderer shows. Rows with no reference match the
      // invalid-reference message, and a null presentable text gives the row nothing to match.
      new TableSpeedSearch(table, (value, cell) -> {
        PBXReference reference = null;
        if (value instanceof PBXBuildFile) {
          reference = ((PBXBuildFile)value).getFileRef();
        }
        if (reference == null) {
          return AppCodeBundle.message("project.settings.invalid.reference");
        } else {
          PresentationData presentation = new PresentationData();
          XcodeProjectItemPresenter.getPresentation(target.getFile().getProject(), presentation, reference);
          String text = presentation.getPresentableText();
          if (text != null) {
            return text;
          }
          return null;
        }
      });
    }
  }

  @NotNull
  private static List<PBXReference> getReferencesToAdd(@NotNull DnDEvent event, @NotNull PBXTarget target) {
    Object object = event.getAttachedObject();
    // Only drops that carry a TransferableWrapper are considered. Anything else yields an empty
    // list, which makes the checker refuse the drop and the handler add nothing.
    if (!(object instanceof TransferableWrapper)) {
      return Collections.emptyList();
    }
    PsiElement[] elements = ((TransferableWrapper)object).getPsiElements();
    if (elements == null) {
      return Collections.emptyList();
    }
    List<PBXReference> result = new ArrayList<>();
    for(PsiElement each : elements) {
      // A file or directory element is used as it is; any other element contributes the file that
      // contains it.
      VirtualFile virtualFile = (each instanceof PsiFileSystemItem ? (PsiFileSystemItem)each : each.getContainingFile()).getVirtualFile();
      List<PBXReference> refs = target.getFile().findReferences(virtualFile);
      for(PBXReference reference : refs) {
        // Only PBXFileReference entries are kept, so other reference kinds found for the same
        // virtual file are never added to a phase.
        if (reference instanceof PBXFileReference) {
          result.add(reference);
        }
      }
    }
    return result;
  }

}
