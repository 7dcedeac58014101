/*
 * A test helper that locates test-data directories, creates temporary files and directories that
 * it tracks for deletion, and edits file text either through the virtual file system or directly
 * on disk. Disk-side edits bump the modification time by three seconds, and the matching virtual
 * file is refreshed afterwards so the change is picked up. copyTestData copies a folder or
 * extracts a zip into a target directory and removes any nested '.idea' directories. When
 * symlinking is enabled, it moves the copied project to a '-real' sibling and leaves a symlink at
 * the original path. Call tearDown after the test to delete the tracked temporaries, and enable
 * symlinking before copyTestData.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.io.IoTestUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.io.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrTestDataFixture {

  /**
   * Appended to the project path by getRealFolder, so /tmp/x/proj becomes /tmp/x/proj-real.
   */
  public static final String REAL_PROJECT_DIR_SUFFIX = "-real";

  /**
   * Files and directories that tearDown deletes; a set, so adding the same path twice is harmless.
   */
  private final Set<File> myTempFiles = new HashSet<>();

  private File myTestDataDir;
  /**
   * When true, copyTestData leaves a symlink where the project was copied, pointing at the moved
   * '-real' directory.
   */
  protected boolean myCreateSymLinkedProject;

  /**
   * Symlinked project creation starts disabled and can be switched on later with
   * enableSymlinkedProjectCreation.
   */
  public CidrTestDataFixture(File testDataDir) {
    this(testDataDir, false);
  }

  public CidrTestDataFixture(File testDataDir, boolean createSymlinkedProject) {
    myTestDataDir = testDataDir;
    myCreateSymLinkedProject = createSymlinkedProject;
  }

  @NotNull
  public static File getRegressionTestData() {
    // These source-tree locations are resolved against CidrPathManager's sources root, while the
    // AppCode and Swift ones below use PathManager's home path.
    return new File(CidrPathManager.getCidrSourcesRoot(), "regression-testData");
  }

  @NotNull
  public static File getCommonTestData() {
    return new File(CidrPathManager.getCidrSourcesRoot(), "cidr-common/tests/testData");
  }

  @NotNull
  public static File getLangTestData() {
    return new File(CidrPathManager.getCidrSourcesRoot(), "cidr-lang/testData");
  }

  @NotNull
  public static File getDebuggerTestData() {
    return new File(CidrPathManager.getCidrSourcesRoot(), "cidr-debugger/testData");
  }

  @NotNull
  public static File getCoverageTestData() {
    return new File(CidrPathManager.getCidrSourcesRoot(), "cidr-coverage/testData");
  }

  @NotNull
  public static File getCLionTestData() {
    return new File(CidrPathManager.getCidrSourcesRoot(), "clion/testData");
  }

  @NotNull
  public static File getCompDBTestData() {
    return new File(CidrPathManager.getCidrSourcesRoot(), "clion-compdb/testData");
  }

  @NotNull
  public static File getAppCodeTestData() {
    return new File(PathManager.getHomePath(), "CIDR-appcode/appcode/testData");
  }

  public static File getSwiftTestData() {
    return new File(PathManager.getHomePath(), "CIDR-appcode/swift-tests/testData");
  }


  @NotNull
  public static File getSwiftPackageManagerTestData() {
    return new File(PathManager.getHomePath(), "CIDR-appcode/swift-package-manager/testData");
  }

  public void enableSymlinkedProjectCreation() {
    myCreateSymLinkedProject = true;
  }

  public boolean isSymlinked() {
    return myCreateSymLinkedProject;
  }

  @NotNull
  public File getTestDataDir() {
    // Only null when the fixture was constructed with a null directory; every non-null
    // relative-path helper goes through here and so throws in that case.
    if (myTestDataDir == null) {
      throw new UnsupportedOperationException("No test data. Please override CidrTestCase.createTestDataFixture");
    }
    return myTestDataDir;
  }

  @NotNull
  public File getTestDataProjectsDir() {
    return getTestDataFile("projects");
  }

  @Contract("null -> null")
  public File getTestDataProjectsFile(@Nullable String testDataRelativePath) {
    // A null path returns null before the test data directory is read, so it never throws even
    // when that directory is unset.
    return testDataRelativePath == null ? null : new File(getTestDataProjectsDir(), testDataRelativePath);
  }

  @Contract("null -> null")
  public File getTestDataFile(@Nullable String testDataRelativePath) {
    return testDataRelativePath == null ? null : new File(getTestDataDir(), testDataRelativePath);
  }


  public VirtualFile createTempDir() {
    return getVirtualFile(createTempIODir());
  }

  public File createTempIODir() {
    return createTempIODir(true);
  }

  public File createTempIODir(boolean deleteOnTearDown) {
    try {
      // The canonical form resolves symlinks in the temp location, so the returned path is the
      // real one.
      File result = FileUtil.createTempDirectory("cidr_test_", null, false).getCanonicalFile();
      // With false the caller owns the directory and tearDown will not remove it.
      if (deleteOnTearDown) {
        myTempFiles.add(result);
      }
      return result;
    }
    catch (IOException e) {
      // IOException is rethrown unchecked so test code needs no throws clause.
      throw new RuntimeException(e);
    }
  }

  public void tearDown() {
    for (File each : myTempFiles) {
      FileUtil.delete(each);
    }
  }

  public VirtualFile createTempFile() {
    return createTempFile("");
  }

  public VirtualFile createTempFile(@NotNull String content) {
    try {
      File f = createTempIOFile();
      // Encoded with the platform default charset, while updateIOFileText reads files back as
      // UTF-8.
      FileUtil.writeToFile(f, content.getBytes(Charset.defaultCharset()));
      return getVirtualFile(f);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static VirtualFile getVirtualFile(File f) {
    // Refreshing on lookup makes the VFS aware of a file just created on disk; the synchronous,
    // recursive refresh then reloads its children too.
    VirtualFile result = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(f);
    VfsUtil.markDirtyAndRefresh(false, true, true, result);
    return result;
  }

  public File createTempIOFile() {
    return createTempIOFile("");
  }

  public File createTempIOFile(@NotNull String suffix) {
    return createTempIOFile("cidr_test_file_", suffix);
  }

  public File createTempIOFile(@NotNull String prefix, @NotNull String suffix) {
    File f;
    try {
      f = FileUtil.createTempFile(prefix, suffix, true);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Fails the test immediately if the temp file was not actually created, before it is tracked
    // for deletion.
    Assert.assertTrue(f.exists());
    myTempFiles.add(f);
    return f;
  }

  public VirtualFile createFile(@NotNull final VirtualFile dir,
                                @NotNull final String name,
                                @NotNull final String content) {
    try {
      return
        WriteAction.computeAndWait(() -> {
          // An existing child is reused, so a second call with the same name overwrites the
          // content instead of failing.
          VirtualFile file = dir.findChild(name);
          if (file == null) {
            file = dir.createChildData(this, name);
          }
          file.setBinaryContent(content.getBytes(Charset.defaultCharset()));
          return file;
        });
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void updateFileText(@NotNull final VirtualFile file, @NotNull final String append) throws IOException {
    // The whole text is loaded and saved back with the suffix, so "a" plus "b" is stored as "ab".
    WriteAction.runAndWait(() -> VfsUtil.saveText(file, VfsUtilCore.loadText(file) + append));
  }

  public void writeFileTextExternally(@NotNull final VirtualFile file, @NotNull final String text) throws IOException {
    // Writes through java.io, bypassing the VFS, then does a synchronous non-recursive refresh so
    // the VFS notices the external change.
    writeIOFileText(VfsUtilCore.virtualToIoFile(file), text);
    file.refresh(false, false);
  }

  public void updateFileTextExternally(@NotNull final VirtualFile file, @NotNull final String append) throws IOException {
    updateIOFileText(VfsUtilCore.virtualToIoFile(file), append);
    file.refresh(false, false);
  }

  public void writeIOFileText(@NotNull final File file, @NotNull final String text) throws IOException {
    FileUtil.writeToFile(file, text);
    // Moving the timestamp forward lets timestamp-based change checks see an edit made within the
    // same second as the previous write.
    updateFileTimestamp(file);
  }

  public void updateIOFileText(@NotNull final File file, @NotNull final String append) throws IOException {
    writeIOFileText(file, FileUtil.loadFile(file, StandardCharsets.UTF_8) + append);
  }

  public void updateFileText(@NotNull final VirtualFile file, @NotNull final String replaceString, @NotNull final String replaceWith)
    throws IOException {
    final String original = VfsUtilCore.loadText(file);
    final String replaced = original.replace(replaceString, replaceWith);
    // String.replace leaves the text unchanged when nothing matches, so an equal result means
    // replaceString is absent; it also fails if replaceWith equals replaceString.
    TestCase.assertFalse(replaceString + " not found in \n" + original, original.equals(replaced));
    WriteAction.runAndWait(() -> VfsUtil.saveText(file, replaced));
  }

  public void updateFileTextExternally(@NotNull VirtualFile file, @NotNull String replaceString, @NotNull String replaceWith)
    throws IOException {
    updateIOFileText(VfsUtilCore.virtualToIoFile(file), replaceString, replaceWith);
    file.refresh(false, false);
  }

  public void updateIOFileText(@NotNull final File file, @NotNull final String replaceString, @NotNull final String replaceWith)
    throws IOException {
    final String original = FileUtil.loadFile(file, StandardCharsets.UTF_8);
    final String replaced = original.replace(replaceString, replaceWith);
    TestCase.assertFalse(replaceString + " not found in \n" + original, original.equals(replaced));
    FileUtil.writeToFile(file, replaced);
    updateFileTimestamp(file);
  }

  public void updateFileTimestamp(@NotNull final File... files) {
    for (File file : files) {
      // Adds three seconds to the current time, e.g. 1000000 ms becomes 1003000 ms; the assertion
      // fails if the file system refuses the change.
      TestCase.assertTrue(file.setLastModified(file.lastModified() + 3000));
    }
  }

  public void updateFileRegexpText(final @NotNull VirtualFile file, @NotNull final String regexp, @NotNull final String replaceWith)
    throws IOException {
    final String original = VfsUtilCore.loadText(file);
    // Replaces only the first match of regexp; the VFS variant does not bump the timestamp.
    final String replaced = replaceFirstDotAll(original, regexp, replaceWith);
    WriteAction.runAndWait(() -> VfsUtil.saveText(file, replaced));
  }

  public void updateIOFileRegexpText(final @NotNull File file, @NotNull final String regexp, @NotNull final String replaceWith)
    throws IOException {
    final String original = FileUtil.loadFile(file, StandardCharsets.UTF_8);
    final String replaced = replaceFirstDotAll(original, regexp, replaceWith);
    FileUtil.writeToFile(file, replaced);
    updateFileTimestamp(file);
  }

  private static String replaceFirstDotAll(final String original, final String regexp, final String replaceWith) {
    final Pattern pattern = Pattern.compile(regexp, Pattern.DOTALL);
    // A separate matcher checks for a match so a missing pattern fails with the text shown; the
    // second matcher does the replacement, and replaceWith may use group references such as $1.
    Assert.assertTrue(regexp + " not found in \n" + original, pattern.matcher(original).find());
    return pattern.matcher(original).replaceFirst(replaceWith);
  }

  @NotNull
  public List<File> collectDirectSubDirs(@NotNull File dir) {
    // Only the immediate child directories, without recursion.
    return collectSubDirs(dir, true, new ArrayList<>());
  }

  @NotNull
  public List<File> collectSubDirs(@NotNull File dir) {
    return collectSubDirs(dir, false, new ArrayList<>());
  }

  @NotNull
  private static List<File> collectSubDirs(@NotNull File dir, boolean direct, @NotNull List<File> result) {
    File[] subFiles = dir.listFiles();
    if (subFiles != null) {
      for (File eachSubFile : subFiles) {
        if (eachSubFile.isDirectory()) {
          result.add(eachSubFile);
          if (!direct) collectSubDirs(eachSubFile, false, result);
        }
      }
    }
    return result;
  }

  /**
   * Anchored on both ends so only a name exactly equal to ".idea" matches.
   */
  public static final Pattern IDEA_DIR_NAME_PATTERN = Pattern.compile("^" + Pattern.quote(".idea") + "$");

  public File copyTestData(@NotNull File folderOrZipToCopy, @NotNull File toDir) {
    File dir = toDir;
    String action = null;
    try {
      // A zip is extracted straight into toDir, so its top-level entries land there; a folder is
      // instead copied to toDir/<folder name>.
      if (folderOrZipToCopy.isFile() && FileUtilRt.extensionEquals(folderOrZipToCopy.getName(), "zip")) {
        action = "extract";
        ZipUtil.extract(folderOrZipToCopy, toDir, null);
      }
      else {
        action = "copy";
        dir = new File(toDir, folderOrZipToCopy.getName());
        FileUtil.copyDir(folderOrZipToCopy, dir);
      }

      // try to remove '.idea' folder which was copied with project
      List<File> ideaDirs = FileUtil.findFilesOrDirsByMask(IDEA_DIR_NAME_PATTERN, dir);
      // The mask search covers the whole copied tree, and only directories are deleted; a plain
      // file named '.idea' is kept.
      for (File ideaDir : ideaDirs) {
        if (ideaDir.isDirectory()) {
          System.out.println("WARN: '.idea' found in test project and will be deleted during copy: " + ideaDir.getPath());
          FileUtil.delete(ideaDir);
        }
      }

    } catch (IOException e) {
      // action records whether extraction or copying was under way, so the message names the
      // failing step.
      throw new RuntimeException("Can't " + action + " test data from " + folderOrZipToCopy + " to " + toDir, e);
    }

    // For a copied folder this is the directory it was copied into.
    File projectDir = new File(toDir, folderOrZipToCopy.getName());
    if (myCreateSymLinkedProject) {
      // E.g. toDir/proj moves to toDir/proj-real and a link toDir/proj pointing to it is created,
      // so callers keep using the returned path.
      File realDir = getRealFolder(projectDir);
      FileUtil.moveDirWithContent(projectDir, realDir);
      createSymlink(realDir, projectDir.getName());
    }

    return projectDir;
  }

  @NotNull
  protected File getRealFolder(File projectDir) {
    return new File(projectDir.getPath() + REAL_PROJECT_DIR_SUFFIX);
  }

  @NotNull
  public File createSymlink(@NotNull File target) {
    // The default link name is the target's name plus "-symlink", in the same parent directory.
    return createSymlink(target, target.getName() + "-symlink");
  }

  @NotNull
  public File createSymlink(@NotNull File target, @NotNull String name) {
    return createSymlink(target, new File(target.getParentFile(), name));
  }


  @NotNull
  public File createSymlink(@NotNull File target, @NotNull File symlink) {
    // Precondition: nothing may already exist at the link path.
    TestCase.assertFalse(symlink.exists());
    try {
      // Absolute paths keep the link independent of the working directory; any failure, such as
      // missing symlink permission, is wrapped unchecked.
      IoTestUtil.createSymLink(target.getAbsolutePath(), symlink.getAbsolutePath());
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to create symlink", e);
    }

    // exists() follows the link, so this confirms the link resolves to an existing target.
    Assert.assertTrue(symlink.exists());
    return symlink;
  }
}
