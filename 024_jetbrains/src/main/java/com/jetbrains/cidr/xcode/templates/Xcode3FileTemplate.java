/*
 * Implements a file template read from a TemplateInfo plist: it declares its options to a
 * consumer, checks whether target files exist, and writes them with macro substitution.
 * checkCreateFiles and populate share runFiles. In check mode runFiles only throws when a
 * destination already exists; in write mode it copies the files and appends them to the Xcode
 * project. A chooser template does not copy its own files but picks a sibling
 * "<name>.pbfiletemplate" directory from the popup choice or the checked boxes, then reads that
 * directory's plist.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.cidr.Icns;
import com.jetbrains.cidr.XcodeTemplateUtil;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Xcode3FileTemplate extends XcodeTemplateBasedFileTemplate {
  private static final Logger LOG = Logger.getInstance("#"+Xcode3FileTemplate.class.getCanonicalName());
  private Icns myIcns;
  /**
   * When true, the plist's TemplateSelection, PopupMenu and Checkboxes entries choose a
   * sub-template instead of this template's own files.
   */
  private boolean myChooser;

  public Xcode3FileTemplate(Plist plist, File file, boolean chooser) {
    super(plist, file);
    myChooser = chooser;
    try {
      myIcns = Icns.read(new File(file.getParentFile(),"TemplateIcon.icns").getPath());
    }
    catch (FileNotFoundException e) {
      // Only chooser templates fall back here, to the icon in the sub-template directory named by
      // the TemplateSelection entry with an empty key. runFiles looks up that same key when no
      // checkbox is checked. A second miss leaves myIcns null.
      if (myChooser) {
        //noinspection unchecked
        Map<String,Object> templateSelection = (Map<String,Object>)plist.getAttribute("TemplateSelection", Map.class);
        if (templateSelection != null) {
          Object templateName = templateSelection.get("");
          if (templateName != null) {
            File icns = new File(new File(file.getParentFile(), String.format("%s.pbfiletemplate", templateName.toString())), "TemplateIcon.icns");
            try {
              myIcns = Icns.read(icns.getPath());
            }
            catch (FileNotFoundException e1) {
              // ignore
            }
          }
        }
      }
    }
  }

  public Icon getBiggerIcon() {
    // Uses ICON_32 here and ICON_16 in getIcon. Without an icon file, both return that type's
    // empty icon.
    return myIcns == null ? Icns.Type.ICON_32.getEmptyIcon() : myIcns.findIconDefault(Icns.Type.ICON_32);
  }

  public Icon getIcon() {
    return myIcns == null ? Icns.Type.ICON_16.getEmptyIcon() : myIcns.findIconDefault(Icns.Type.ICON_16);
  }

  @Override
  public boolean checkCreateFiles(Map<String, Object> values, @Nullable Project project) {
    try {
      // Dry run: runFiles copies nothing and throws on the first destination that already exists,
      // which turns into false here.
      runFiles(project, values, true);
      return true;
    }
    catch (FileAlreadyExistException e) {
      return false;
    }
  }

  @Nullable
  @Override
  public String populate(Map<String, Object> values, @Nullable Project project) {
    try {
      return runFiles(project, values, false);
    }
    catch (FileAlreadyExistException e) {
      // Only check mode raises this exception, so a write-mode call never reaches this branch.
      LOG.error("Should not happen!");
      return null;
    }
  }

  private String runFiles(@Nullable Project project, Map<String, Object> values, boolean checkFileExists) throws FileAlreadyExistException {
    Plist plist = getPlist();

    //noinspection unchecked
    Map<String,String> macros = XcodeTemplateUtil.fillCommonMacros("", "__MyCompanyName__");
    macros.put("\u00abFILEBASENAME\u00bb", (String)values.get("___FILEBASENAME___"));
    macros.put("\u00abFILEBASENAMEASIDENTIFIER\u00bb", XcodeTemplateUtil.escape((String)values.get("___FILEBASENAME___"), '_', true));
    macros.put("\u00abPROJECTNAME\u00bb", (String)values.get("___PROJECTNAME___"));

    // The optional header include macro is always empty, whereas the import line macro is set
    // later in populateFiles.
    macros.put("\u00abOPTIONALHEADERINCLUDELINE\u00bb", "");

    String fileToOpenInEditor = null;
    if (myChooser) {
      String popupMenu = (String)values.get("PopupMenu");
      String subTemplateName = null;

      // Popup path: the chosen title maps to its entry's Key, and that key indexes
      // TemplateSelection. If no title matches, subTemplateName stays null and nothing is written.
      if (popupMenu != null) {
        //noinspection unchecked
        List<Map<String, String>> popupMenuItems = (List<Map<String,String>>)plist.getAttribute("PopupMenu", List.class);
        for (Map<String, String> value : popupMenuItems) {
          if (popupMenu.equals(value.get("Title"))) {
            String key = value.get("Key");
            //noinspection unchecked
            Map<String, String> templateSelection = plist.getAttribute("TemplateSelection", Map.class);
            subTemplateName = templateSelection.get(key);
            break;
          }
        }
      }
      else {
        @SuppressWarnings("unchecked")
        Map<String, String> templateSelection = (Map<String, String>)plist.getAttribute("TemplateSelection", Map.class);
        if (templateSelection != null) {
          // Keys of checked boxes are joined in plist order. With boxes "A" and "B" both checked
          // the selection key is "AB"; with none checked it is the empty string.
          StringBuilder sb = new StringBuilder();
          //noinspection unchecked
          List<Map<String, String>> checkboxes = (List<Map<String, String>>)plist.getAttribute("Checkboxes", List.class);
          if (checkboxes != null) {
            for (Map<String, String> checkbox : checkboxes) {
              String key = checkbox.get("Key");
              Object value = values.get(key);
              if (Boolean.TRUE == value) {
                sb.append(key);
              }
            }
          }
          subTemplateName = templateSelection.get(sb.toString());
        }
      }

      if (subTemplateName != null) {
        File subTemplateDir = new File(getFile().getParentFile(), String.format("%s.pbfiletemplate", subTemplateName));
        // A missing sub-template directory or an unreadable plist makes runFiles return null. A
        // read error is also logged.
        if (subTemplateDir.exists()) {
          File subPlistFile = new File(subTemplateDir, "TemplateInfo.plist");
          try {
            Plist subPlist = PlistDriver.readAnyFormat(subPlistFile);
            fileToOpenInEditor = populateFiles(project, values, macros, subTemplateDir, subPlist, checkFileExists);
          }
          catch (IOException e) {
            LOG.error(e);
          }
        }
      }
    }
    else {
      fileToOpenInEditor = populateFiles(project, values, macros, getFile().getParentFile(), getPlist(), checkFileExists);
    }
    return fileToOpenInEditor;
  }

  @Nullable
  private static String populateFiles(@Nullable Project project, Map<String, Object> values, Map<String, String> macros, File subTemplateDir, Plist subPlist, boolean checkFileExists) throws FileAlreadyExistException {
    // Location and base name come from the two text options declared in iterateOptions.
    String location = (String)values.get("___LOCATION___");
    String fileName = (String)values.get("___FILEBASENAME___");

    List<File> files = new ArrayList<File>();
    // Example: file name "Foo" gives #import "Foo.h" for the generated files.
    macros.put("\u00abOPTIONALHEADERIMPORTLINE\u00bb", String.format("#import \"%s.h\"", fileName));
    // The main and counterpart files each take the base name plus the extension of their template
    // file, while implicit counterparts are renamed by pattern.
    File main = copyFile(project, subTemplateDir, location, fileName, "MainTemplateFile", subPlist, macros, values, checkFileExists);
    if (main != null) {
      files.add(main);
    }
    File counterpart = copyFile(project, subTemplateDir, location, fileName, "CounterpartTemplateFile", subPlist, macros, values, checkFileExists);
    if (counterpart != null) {
      files.add(counterpart);
    }
    files.addAll(copyFiles(project, subTemplateDir, location, fileName, "ImplicitCounterpartTemplateFiles", subPlist, macros, values, checkFileExists));
    // In check mode, copyFile and copyFiles return destination files without writing them, so the
    // project is updated only in a real run.
    if (!checkFileExists) appendFilesToXcodeProject(files, values);
    // The wizard opens this main-file path in the editor. Without a main file, nothing is opened.
    return main == null ? null : main.getPath();
  }

  @Nullable
  private static List<File> copyFiles(@Nullable Project project, File fromDir, String destDir, String filename, String property, Plist plist, Map<String, String> macros, Map<String, Object> values, boolean checkFileExists) throws FileAlreadyExistException {
    //noinspection unchecked
    Map<String, String> renames = (Map<String,String>)plist.get(property);
    if (renames == null) return Collections.emptyList();
    ArrayList<File> result = new ArrayList<File>();
    for (String actualName : renames.keySet()) {
      String renameTo = renames.get(actualName);
      // "%@" is the name placeholder: the pattern "%@Tests.m" with file name "Foo" gives
      // "FooTests.m".
      renameTo = String.format(renameTo.replace("%@", "%s"), filename);

      File srcFile = new File(fromDir, actualName);
      File dstFile = new File(destDir, renameTo);

      LOG.assertTrue(!srcFile.isDirectory(), srcFile.getAbsolutePath()+" is directory!");
      // An IOException on one file is logged as a warning and leaves that file out of the result,
      // and the remaining files are still processed.
      try {
        if (checkFileExists) {
          if (dstFile.exists()) throw new FileAlreadyExistException();
        }
        else {
          XcodeTemplateUtil.copyContent(project, srcFile, dstFile, macros, values);
        }
        result.add(dstFile);
      }
      catch (IOException e) {
        LOG.warn(e);
      }
    }
    return result;
  }

  @Nullable
  private static File copyFile(@Nullable Project project, File fromDir, String destDir, String filename, String property, Plist plist, Map<String, String> macros, Map<String, Object> values, boolean checkFileExists) throws FileAlreadyExistException {
    String value = plist.getString(property);
    if (value == null) return null;

    File file = new File(fromDir, value);
    String mainExt = FileUtil.getExtension(file.getName());
    // Example: template file "class.m" with base name "Foo" gives "Foo.m" in the location
    // directory.
    File toFile = new File(destDir, String.format("%s.%s", filename, mainExt));
    try {
      if (checkFileExists) {
        if (toFile.exists()) throw new FileAlreadyExistException();
      }
      else if (file.isDirectory()) {
        XcodeTemplateUtil.copyRecursively(project, file, toFile, macros, values);
      }
      else {
        XcodeTemplateUtil.copyContent(project, file, toFile, macros, values);
      }
      return toFile;
    }
    catch (IOException e) {
      // Write errors are logged and the file comes back as null, so it is not added to the
      // project.
      LOG.error(e);
    }
    return null;
  }

  private static class FileAlreadyExistException extends Exception {
  }

  @NotNull
  public String getDescription() {
    // Falls back to the display name when the plist has no Description.
    return getPlist().getString("Description", getDisplayName());
  }

  @Override
  public void iterateOptions(OptionConsumer consumer) {
    // Both text options are mandatory and feed the ___FILEBASENAME___ and ___LOCATION___ values
    // read by runFiles and populateFiles.
    consumer.consume(OptionConsumer.Type.TEXT, "___FILEBASENAME___", "File name", "The name of the file including extension", null, null, true);
    consumer.consume(OptionConsumer.Type.TEXT, "___LOCATION___", "Location", "Folder to put newly created file to", null, null, true);

    Plist plist = getPlist();
    // Only chooser templates get options beyond the two text fields. A combo of PopupMenu titles,
    // defaulting to the first, appears only when OptionsLabel is set.
    if (myChooser) {
      String optionsLabel = plist.getString("OptionsLabel");
      if (optionsLabel != null) {
        @SuppressWarnings("unchecked")
        List<Map<String, String>> popupMenu = (List<Map<String, String>>)plist.getAttribute("PopupMenu", List.class);
        if (popupMenu != null) {
          List<String> values = new ArrayList<String>();
          for (Map<String, String> map : popupMenu) {
            values.add(map.get("Title"));
          }

          //noinspection unchecked
          consumer.consume(OptionConsumer.Type.COMBO, "PopupMenu", optionsLabel, null, values, values.get(0), true);
        }
      }
      //noinspection unchecked
      List<Map<String, String>> checkboxes = (List<Map<String, String>>)plist.getAttribute("Checkboxes", List.class);
      if (checkboxes != null) {
        for (Map<String, String> checkbox : checkboxes) {
          String id = checkbox.get("Key");
          String title = checkbox.get("Title");
          // Each checkbox's id is its Key, so the Boolean stored under that key is what runFiles
          // concatenates into the TemplateSelection key.
          consumer.consume(OptionConsumer.Type.CHECKBOX, id, title, null, null, null, false);
        }
      }
    }
  }
}
