package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.jetbrains.annotations.NotNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/**
 * Packs a folder of a host into a gzipped tar on that host, and unpacks such archives (gzipped or plain) here.
 */
public final class TarUtil {
  private static final int TAR_TIMEOUT = 10 * 60 * 1000;

  private TarUtil() {
  }

  /**
   * Packs the remote folder into a new .tar.gz in the host's temporary directory and returns the archive's remote
   * path. The entries are the folder's content; with {@code downloadingToRoot} they keep the folder's path instead
   * (without the leading slash) and symlinks are followed. With {@code textFilesOnly} only text files and symlinks
   * are packed; with {@code usePigz} pigz compresses.
   */
  public static @NotNull String tar(@NotNull HostMachine host,
                                    @NotNull String remotePath,
                                    boolean textFilesOnly,
                                    boolean usePigz,
                                    boolean downloadingToRoot) throws IOException {
    String workingDir = downloadingToRoot ? "/" : remotePath;
    Path fileList = null;
    try {
      String archive = CidrToolsUtil.generateTempFileName(host) + ".tar.gz";
      GeneralCommandLine tar = new GeneralCommandLine("tar");
      if (downloadingToRoot) tar.addParameter("-h");
      tar.addParameter(usePigz ? "--use-compress-program=" + RemoteUtil.PIGZ_EXECUTABLE : "-z");
      tar.addParameters("-cf", archive, "-C", workingDir);
      if (textFilesOnly) {
        fileList = RemoteUtil.filterTextFiles(host, remotePath, host.getPath(archive + ".list"), downloadingToRoot, downloadingToRoot);
      }
      if (fileList != null) {
        tar.addParameters("-T", fileList.toString());
      }
      else {
        tar.addParameter(downloadingToRoot ? StringUtil.trimStart(remotePath, "/") : ".");
      }
      tar.setWorkDirectory(workingDir);
      ProcessOutput output = host.runProcess(tar, TAR_TIMEOUT);
      if (!CidrToolsUtil.checkSuccess(tar, output, RemoteHostUtil.LOG)) {
        throw new IOException("Cannot pack " + remotePath + " on " + host.getHostId() + ": " + CidrToolsUtil.extractError(output));
      }
      return archive;
    }
    catch (ExecutionException e) {
      throw e.toIOException();
    }
    finally {
      if (fileList != null) Files.deleteIfExists(fileList);
    }
  }

  /**
   * Unpacks the archive (a tar, gzipped or not) into the folder: folders, files with their executable bit, and
   * symlinks. Entries that would land outside the folder are skipped. False when the archive cannot be read.
   */
  public static boolean decompress(@NotNull File archive, @NotNull File targetDir) {
    Path root = targetDir.toPath().toAbsolutePath().normalize();
    try (InputStream in = open(archive); TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
      TarArchiveEntry entry;
      while ((entry = tar.getNextEntry()) != null) {
        Path target = root.resolve(entry.getName()).normalize();
        if (!target.startsWith(root)) {
          RemoteHostUtil.LOG.warn("Skipped an entry outside the target folder: " + entry.getName());
          continue;
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
          continue;
        }
        Files.createDirectories(target.getParent());
        if (!target.getParent().toRealPath().startsWith(root.toRealPath())) {
          RemoteHostUtil.LOG.warn("Skipped an entry outside the target folder: " + entry.getName());
          continue;
        }
        if (entry.isSymbolicLink()) {
          Files.deleteIfExists(target);
          Files.createSymbolicLink(target, Path.of(entry.getLinkName()));
        }
        else if (entry.isFile()) {
          Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
          if ((entry.getMode() & 0100) != 0) setExecutable(target);
        }
      }
      return true;
    }
    catch (IOException e) {
      RemoteHostUtil.LOG.warn("Cannot unpack " + archive + " into " + targetDir, e);
      return false;
    }
  }

  private static @NotNull InputStream open(@NotNull File archive) throws IOException {
    InputStream in = new BufferedInputStream(Files.newInputStream(archive.toPath()));
    return GzipCompressorInputStream.matches(peek(in), 2) ? new GzipCompressorInputStream(in) : in;
  }

  private static byte @NotNull [] peek(@NotNull InputStream in) throws IOException {
    in.mark(2);
    byte[] signature = in.readNBytes(2);
    in.reset();
    return signature;
  }

  private static void setExecutable(@NotNull Path file) throws IOException {
    if (!Files.getFileStore(file).supportsFileAttributeView("posix")) {
      file.toFile().setExecutable(true);
      return;
    }
    Set<PosixFilePermission> permissions = new HashSet<>(Files.getPosixFilePermissions(file));
    permissions.add(PosixFilePermission.OWNER_EXECUTE);
    Files.setPosixFilePermissions(file, permissions);
  }
}
