/*
 * Combo box for choosing a toolchain by name, whose first entry has a null name and stands for the
 * default toolchain. It keeps myCurrentToolchainNames in step with the toolchains editor by
 * subscribing to CPPToolchainsConfigurable.TOPIC on the application message bus until dispose.
 * Editor events go through updateToolchains and renameToolchain, which set myToolchainRenames or
 * myRenamedToolchainIndex only for the length of one resetToolchains call. resetToolchains
 * rebuilds the model, picks the entry to select and installs a renderer that flags names missing
 * from the list.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.StatusText;
import com.jetbrains.cidr.cpp.ToolchainsBundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class CPPToolchainsComboBox extends ComboBox<CPPToolchainsComboBox.ToolchainItem> implements Disposable {
  private final CPPToolchainsConfigurable.Listener myToolchainsConfigurableListener;
  private final MessageBusConnection myConnection;
  /**
   * Map from old to new toolchain name; non-null only while updateToolchains runs, so
   * resetToolchains can follow a renamed selection.
   */
  private Map<String, String> myToolchainRenames = null;
  /**
   * Index in myCurrentToolchainNames of the toolchain being renamed, or -1 outside
   * renameToolchain.
   */
  private int myRenamedToolchainIndex = -1;
  /**
   * Toolchain names in order, without the default entry, so name i is shown at combo index i + 1.
   */
  private List<String> myCurrentToolchainNames;

  public CPPToolchainsComboBox() {
    // Initial fill from the saved toolchains, with no renames.
    updateToolchains(CPPToolchains.getInstance().getToolchains(), ContainerUtil.emptyList());
    setMinimumAndPreferredWidth(0);

    myToolchainsConfigurableListener = new CPPToolchainsConfigurable.Listener() {
      @Override
      public void toolchainsChanged(@NotNull List<CPPToolchains.Toolchain> newToolchains,
                                    @NotNull List<Pair<String, String>> renames) {
        updateToolchains(newToolchains, renames);
      }

      @Override
      public void toolchainRenamed(int index, @NotNull String newName) {
        renameToolchain(index, newName);
      }

      // Apply needs no reaction; the list follows only toolchainsChanged and toolchainRenamed.
      @Override
      public void toolchainsApplied() {
      }
    };
    myConnection = ApplicationManager.getApplication().getMessageBus().connect();
    myConnection.subscribe(CPPToolchainsConfigurable.TOPIC, myToolchainsConfigurableListener);
  }

  @Override
  public void dispose() {
    // Ends the bus subscription; without dispose the listener keeps receiving editor events.
    myConnection.disconnect();
  }

  @Nullable
  public String getToolchainName() {
    final ToolchainItem item = (ToolchainItem)getSelectedItem();
    // Null both when nothing is selected and when the default entry is selected.
    return item == null ? null : item.name;
  }

  @TestOnly
  public void setToolchainName(@Nullable String value) {
    // A null value selects the default entry at index 0, and an unknown name gives index -1, which
    // clears the selection.
    setSelectedIndex(getToolchainsComboBoxNames().indexOf(value));
  }

  @NotNull
  @TestOnly
  public List<String> getToolchainsComboBoxNames() {
    final List<String> items = new ArrayList<>();
    for (int i = 0; i < getItemCount(); i++) {
      items.add(getItemAt(i).name);
    }
    return items;
  }

  /**
   * Rebuilds from the saved names with the given selection, then, if the toolchains panel is open,
   * replays its unsaved edits so the list matches them.
   */
  public void reset(@Nullable String name) {
    resetToolchains(name);
    updateFromToolchainsPanel(getToolchainsPanel());
  }

  @Nullable
  protected CPPToolchainsPanel getToolchainsPanel() {
    return CPPToolchainsUIUtils.getToolchainsPanelIfOpen();
  }

  public void updateFromToolchainsPanel(@Nullable CPPToolchainsPanel toolchainsPanel) {
    if (toolchainsPanel != null) {
      toolchainsPanel.deliverCurrentToolchainChanges(myToolchainsConfigurableListener);
    }
  }

  public void update() {
    // Rebuilds with the current selection's name, so the same toolchain stays selected where it
    // still exists.
    resetToolchains(getToolchainName());
  }

  private void updateToolchains(List<CPPToolchains.Toolchain> toolchains, List<Pair<String, String>> renames) {
    // Each pair maps its first name to its second; for example ("GCC", "GCC 12") makes a selected
    // "GCC" follow to "GCC 12".
    myToolchainRenames = ContainerUtil.map2Map(renames);
    try {
      myCurrentToolchainNames = ContainerUtil.map(toolchains, toolchain -> toolchain.getName());
      update();
    }
    finally {
      // Cleared in finally so later resets never apply stale renames, even if update throws.
      myToolchainRenames = null;
    }
  }

  private void renameToolchain(int index, @NotNull String newName) {
    try {
      myRenamedToolchainIndex = index;
      myCurrentToolchainNames.set(index, newName);
      update();
    }
    finally {
      myRenamedToolchainIndex = -1;
    }
  }

  private void resetToolchains(@Nullable String preferredItem) {
    // A leading null stands for the default entry; ["GCC", "Clang"] becomes [null, "GCC",
    // "Clang"].
    final List<String> names = ContainerUtil.prepend(myCurrentToolchainNames, (String)null);
    final List<ToolchainItem> list = ContainerUtil.map(names, ToolchainItem::new);

    final int selectedIndex = getSelectedIndex();
    final int renamedName = myRenamedToolchainIndex;
    ToolchainItem toSelect;

    // Example: renaming index 1 while combo index 2 is selected keeps index 2 selected, which now
    // shows the new name.
    if (renamedName > -1 && renamedName == selectedIndex - 1) {
      // use combobox selection if a toolchain was renamed (and the ComboBox selection wasn't changed meanwhile)
      toSelect = list.get(renamedName + 1);
    }
    else {
      if (myToolchainRenames != null) {
        String renamed = myToolchainRenames.get(preferredItem);
        if (renamed != null) {
          preferredItem = renamed;
        }
      }
      int index = names.indexOf(preferredItem);
      if (index > -1) {
        // if a toolchain was renamed, use the previous ComboBox selection index rather than the index of the next selected toolchain
        if (renamedName > -1 && selectedIndex > -1 && selectedIndex < names.size()) {
          index = selectedIndex;
        }
        toSelect = list.get(index);
      }
      else {
        // The missing name is selected as an item outside the list, which the renderer below shows
        // with the not-found error.
        toSelect = new ToolchainItem(preferredItem); // Error: toolchain not found
      }
    }

    CPPToolchainsUIUtils.setComboBoxModelItems(this, toSelect, list, s -> new ToolchainItem(s));

    // The default entry names the first toolchain and uses a separate message when that toolchain
    // is itself called the default name, compared ignoring case; with no toolchains the label is
    // null and the renderer shows the empty-list error.
    String defName = ContainerUtil.getFirstItem(myCurrentToolchainNames);
    String defaultLabel =
      defName == null ? null : defName.equalsIgnoreCase(CPPToolchains.Toolchain.getDefault())
                               ? ToolchainsBundle.message("cpp.toolchains.use.default.whenItsCalledDefault", defName)
                               : ToolchainsBundle.message("cpp.toolchains.use.default", defName);

    // Snapshot of this rebuild's names; since each reset installs a new renderer, the not-found
    // check always uses the current list.
    Set<String> namesSet = new HashSet<>(names);
    setRenderer(new ColoredListCellRenderer<ToolchainItem>() {
      @Override
      protected void customizeCellRenderer(@NotNull JList<? extends ToolchainItem> list, ToolchainItem value, int index, boolean selected,
                                           boolean hasFocus) {
        final String item = value.name;
        if (item == null) {
          if (defaultLabel == null) {
            append(ToolchainsBundle.message("cpp.toolchains.empty"), SimpleTextAttributes.ERROR_ATTRIBUTES);
          }
          else {
            append(defaultLabel, StatusText.DEFAULT_ATTRIBUTES);
          }
        }
        else {
          // A name missing from the list is drawn with an error prefix first, then the name
          // itself.
          if (!namesSet.contains(item)) {
            append(ToolchainsBundle.message("cpp.toolchains.combobox.toolchainNotFound", item), SimpleTextAttributes.ERROR_ATTRIBUTES);
          }
          // When the combo box is disabled, the name is drawn with status-text attributes instead
          // of the plain style.
          if (!CPPToolchainsComboBox.this.isEnabled()) {
            append(item, StatusText.DEFAULT_ATTRIBUTES);
          }
          else {
            append(item);
          }
        }
      }
    });
  }

  public static class ToolchainItem {
    @Nullable
    @NlsSafe
    private final String name;

    public ToolchainItem(@Nullable String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      // The default entry's null name becomes the string "null".
      return String.valueOf(name);
    }
  }
}
