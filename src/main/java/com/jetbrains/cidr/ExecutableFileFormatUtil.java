/*
 * Finds the target CPU of a Windows PE executable by reading its headers directly. It checks the
 * 'MZ' signature, follows the offset stored at 0x3c to the 'PE\0\0' signature, then reads the
 * two-byte machine field that follows and maps the code to an architecture. Any mismatch or read
 * error yields UNKNOWN instead of an exception.
 */
package com.jetbrains.cidr;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads what an executable file's headers say about it.
 */
public final class ExecutableFileFormatUtil {
  private static final int IMAGE_FILE_MACHINE_I386 = 0x014c;
  private static final int IMAGE_FILE_MACHINE_AMD64 = 0x8664;
  private static final int IMAGE_FILE_MACHINE_ARM64 = 0xaa64;
  private static final int IMAGE_FILE_MACHINE_POWERPC = 0x01f0;
  private static final int IMAGE_FILE_MACHINE_POWERPCFP = 0x01f1;

  private ExecutableFileFormatUtil() {
  }

  /**
   * The machine type in the COFF header of a PE (Windows) executable; UNKNOWN when the file cannot be read, is no PE
   * file or names another machine.
   */
  public static @NotNull ArchitectureType tryReadPeMachineType(@Nullable String path) {
    if (path == null) return ArchitectureType.UNKNOWN;
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      // A DOS header is 0x40 bytes, so a shorter file cannot hold the PE offset at 0x3c.
      if (file.length() < 0x40 || file.read() != 'M' || file.read() != 'Z') return ArchitectureType.UNKNOWN;
      file.seek(0x3c);
      long peOffset = readUnsignedLE(file, 4);
      // Leaves room for the four signature bytes plus the two-byte machine field.
      if (peOffset + 6 > file.length()) return ArchitectureType.UNKNOWN;
      file.seek(peOffset);
      if (file.read() != 'P' || file.read() != 'E' || file.read() != 0 || file.read() != 0) return ArchitectureType.UNKNOWN;
      // Bytes 64 86 here read as 0x8664 and map to X86_64.
      return machineType((int)readUnsignedLE(file, 2));
    }
    catch (IOException e) {
      // Also catches the end-of-file error from readUnsignedLE, so a truncated file gives UNKNOWN.
      return ArchitectureType.UNKNOWN;
    }
  }

  static @NotNull ArchitectureType machineType(int machine) {
    return switch (machine) {
      case IMAGE_FILE_MACHINE_I386 -> ArchitectureType.I386;
      case IMAGE_FILE_MACHINE_AMD64 -> ArchitectureType.X86_64;
      case IMAGE_FILE_MACHINE_ARM64 -> ArchitectureType.ARM64;
      case IMAGE_FILE_MACHINE_POWERPC, IMAGE_FILE_MACHINE_POWERPCFP -> ArchitectureType.PPC;
      default -> ArchitectureType.UNKNOWN;
    };
  }

  private static long readUnsignedLE(@NotNull RandomAccessFile file, int bytes) throws IOException {
    long value = 0;
    for (int i = 0; i < bytes; i++) {
      int b = file.read();
      if (b < 0) throw new IOException("Unexpected end of file");
      // Little-endian: byte i is shifted left by 8*i bits, so bytes 4C 01 give 0x014C.
      value |= ((long)b) << (8 * i);
    }
    return value;
  }
}
