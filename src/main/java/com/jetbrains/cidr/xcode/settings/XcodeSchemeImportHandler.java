/*
 * Lists Xcode color theme files and imports the one the user picks as an editor color scheme.
 * buildListModel gathers theme files from two folders and finds the index of the theme Xcode
 * reports as current. performImport shows them in a popup with that entry preselected and an extra
 * OTHER entry that opens a file chooser instead. Both routes end in doImport, which reads the
 * file, registers the scheme and hands it to the optional consumer, or warns when reading fails.
 */
package com.jetbrains.cidr.xcode.settings;

import com.intellij.application.options.colors.ImportHandler;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBList;
import com.intellij.util.Consumer;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.OCCorePathManager;
import com.jetbrains.cidr.xcode.XcodeBase;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Import color scheme handler for Xcode color scheme files (*.dvtcolortheme)
 */
public class XcodeSchemeImportHandler implements ImportHandler {
  @Override
  public @NotNull
  String getTitle() {
    return AppCodeBundle.message("xcode.schemes.import.from.xcode");
  }

  /**
   * The bundled theme folder moved between framework paths, so the Xcode version picks it; the
   * second folder holds the user's own themes.
   */
  private static final List<File> THEME_DIRS = Arrays.asList(
      XcodeBase.getApplicationContentsSubFile(
          XcodeBase.getVersion().isOrGreaterThan(11) ?
          "SharedFrameworks/DVTUserInterfaceKit.framework/Versions/A/Resources/FontAndColorThemes" :
          "SharedFrameworks/DVTKit.framework/Versions/A/Resources/FontAndColorThemes"),
      OCCorePathManager.getUserLibrarySubFile("Developer/Xcode/UserData/FontAndColorThemes")
  );

  /**
   * Matches any name ending in a dot plus the theme extension, in any letter case.
   */
  private static final Pattern THEME_FILE_PATTERN = Pattern.compile(".*\\." + DVTColorThemeReader.DVTCOLORTHEME, Pattern.CASE_INSENSITIVE);

  protected static Pair<DefaultListModel<Object>, Integer> buildListModel() {
    // Compared below against each file's full name, extension included.
    final String currentThemeInXcode = XcodeBase.getSettings().getString("DVTFontAndColorCurrentTheme");

    // Stays null when no listed file matches, so the caller can skip preselection.
    Integer currentThemeInXcodeIndex = null;
    final DefaultListModel<Object> schemeModel = new DefaultListModel<>();
    for (File themeDir : THEME_DIRS) {
      for (File themeFile : FileUtil.findFilesByMask(THEME_FILE_PATTERN, themeDir)) {
        schemeModel.addElement(themeFile);
        if (themeFile.getName().equals(currentThemeInXcode)) {
          // Size minus one is the index of the element just added; if several files match, the
          // last one wins.
          currentThemeInXcodeIndex = schemeModel.getSize() - 1;
        }
      }
    }

    // Added last, so it always follows every theme file, even when no themes are found.
    schemeModel.addElement(OTHER);

    // Second is null or a valid index into the model in first.
    return Pair.create(schemeModel, currentThemeInXcodeIndex);
  }

  @Override
  public void performImport(@NotNull Component parent, @Nullable Consumer<? super EditorColorsScheme> consumer) {
    final Pair<DefaultListModel<Object>, Integer> pair = buildListModel();

    final JList<Object> list = new JBList(pair.first);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Runs when the popup reports a chosen item and dispatches on whether it is OTHER or a File.
    Runnable action = () -> {
      final Object value = list.getSelectedValue();
      if (value == OTHER) {
        importFromFile(consumer);
      }
      else {
        doImport((File)value, consumer);
      }
    };

    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(final JList list, final Object v, final int index, final boolean isSelected,
                                                    final boolean cellHasFocus) {
        // Shows files without the extension, so a file named Dusk plus the theme extension appears
        // as Dusk; OTHER shows its localized label.
        @NlsSafe String res = v instanceof File ? ((File)v).getName().replace("." + DVTColorThemeReader.DVTCOLORTHEME, "") : v.toString();
        return super.getListCellRendererComponent(list, res, index, isSelected, cellHasFocus);
      }
    });

    // Selected before the popup is built so the current Xcode theme appears highlighted.
    if (pair.second != null) {
      list.setSelectedIndex(pair.second);
    }

    final ListPopup popup = JBPopupFactory.getInstance().createListPopupBuilder(list)
      .setTitle(AppCodeBundle.message("xcode.schemes.select.scheme"))
      .setItemChoosenCallback(action)
      .createPopup();

    popup.showUnderneathOf(parent);
  }

  private static void importFromFile(final Consumer<? super EditorColorsScheme> consumer) {
    // Allows single files only, and only those whose extension matches the theme extension,
    // ignoring case.
    final FileChooserDescriptor chooserDescriptor = new FileChooserDescriptor(true, false, false, false, false, false) {
      @Override
      public boolean isFileSelectable(final VirtualFile file) {
        return super.isFileSelectable(file) && DVTColorThemeReader.DVTCOLORTHEME.equalsIgnoreCase(file.getExtension());
      }
    };
    chooserDescriptor.setDescription(
      AppCodeBundle.message("xcode.schemes.select.an.xcode.theme.file.to.import.0", DVTColorThemeReader.DVTCOLORTHEME));
    // Multiple selection is off in the descriptor, so the first file is the chosen one.
    FileChooser.chooseFiles(chooserDescriptor, null, null, files -> doImport(VfsUtilCore.virtualToIoFile(files.iterator().next()), consumer));
  }

  /**
   * A unique object compared by identity in the selection action, so no File can be mistaken for
   * it.
   */
  private static final Object OTHER = new Object() {
    @Override
    public @Nls
    String toString() {
      return AppCodeBundle.message("xcode.settings.other");
    }
  };

  private static void doImport(@NotNull File file, @Nullable Consumer<? super EditorColorsScheme> consumer) {
    EditorColorsScheme result = new DVTColorThemeReader(file).readScheme();

    // A null scheme means the reader could not parse the file; nothing is registered and the
    // consumer is not called.
    if (result == null) {
      Messages.showMessageDialog(AppCodeBundle.message("xcode.schemes.unable.to.import.the.scheme"), AppCodeBundle.message("xcode.schemes.import"), Messages.getWarningIcon());
    }
    else {
      EditorColorsManager.getInstance().addColorsScheme(result);
      if (consumer != null) {
        consumer.consume(result);
      }
    }
  }
}
