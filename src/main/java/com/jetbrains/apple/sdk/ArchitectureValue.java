/*
 * Treats architecture names as values that are equal by id. While the class initializes, each
 * built-in constant is put into a static registry keyed by id. create returns the registered
 * instance for such an id, and for any other id builds a new value whose type and bit width are
 * guessed from the id. HOST_ARCH picks one of the registered values from the running CPU.
 */
package com.jetbrains.apple.sdk;

import com.intellij.util.system.CpuArch;
import com.jetbrains.cidr.ArchitectureType;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An architecture as named in the ARCHS build settings (i386, x86_64, arm64, armv7, ...). The known
 * ones are single instances, so they can be compared with ==.
 */
public final class ArchitectureValue implements Comparable<ArchitectureValue> {
  /**
   * Must stay above the constants: static fields initialize in order, and known() would otherwise
   * put into a null map.
   */
  private static final Map<String, ArchitectureValue> ourKnown = new ConcurrentHashMap<>();

  /**
   * Only the Intel ids are flagged as simulator architectures; the number given is what getBits
   * returns.
   */
  public static final ArchitectureValue i386 = known("i386", ArchitectureType.I386, 32, true);
  public static final ArchitectureValue x86_64 = known("x86_64", ArchitectureType.X86_64, 64, true);
  public static final ArchitectureValue x86_64h = known("x86_64h", ArchitectureType.X86_64, 64, true);
  public static final ArchitectureValue ppc = known("ppc", ArchitectureType.PPC, 32, false);
  public static final ArchitectureValue ppc64 = known("ppc64", ArchitectureType.PPC, 64, false);
  public static final ArchitectureValue arm = known("arm", ArchitectureType.UNKNOWN, 32, false);
  public static final ArchitectureValue armv6 = known("armv6", ArchitectureType.UNKNOWN, 32, false);
  public static final ArchitectureValue armv7 = known("armv7", ArchitectureType.UNKNOWN, 32, false);
  public static final ArchitectureValue armv7s = known("armv7s", ArchitectureType.UNKNOWN, 32, false);
  public static final ArchitectureValue armv7k = known("armv7k", ArchitectureType.UNKNOWN, 32, false);
  /**
   * The bit width does not follow from the type: this one is ARM64 with 32 bits.
   */
  public static final ArchitectureValue arm64_32 = known("arm64_32", ArchitectureType.ARM64, 32, false);
  public static final ArchitectureValue arm64 = known("arm64", ArchitectureType.ARM64, 64, false);
  public static final ArchitectureValue arm64e = known("arm64e", ArchitectureType.ARM64, 64, false);
  /**
   * The value standing for "all architectures" (an empty ARCHS).
   */
  public static final ArchitectureValue universal = known("universal", ArchitectureType.UNKNOWN, 64, false);

  /**
   * The architecture of the machine running the IDE.
   */
  public static final ArchitectureValue HOST_ARCH = CpuArch.CURRENT == CpuArch.ARM64 ? arm64
                                                    : CpuArch.CURRENT == CpuArch.X86 ? i386 : x86_64;

  @NotNull private final String myId;
  @NotNull private final ArchitectureType myType;
  private final int myBits;
  private final boolean mySimulatorArch;

  public ArchitectureValue(@NotNull @NonNls String id) {
    // Builds a value that is not registered: it takes its type from typeOf and has 64 bits only
    // when the id contains "64", so "armv8" gives UNKNOWN and 32 bits, and "aarch64" gives ARM64
    // and 64 bits. Called with a built-in id, it gives a value that equals the registered one but
    // is not the same instance.
    this(id, typeOf(id), id.contains("64") ? 64 : 32, false);
  }

  private ArchitectureValue(@NotNull String id, @NotNull ArchitectureType type, int bits, boolean simulatorArch) {
    myId = id;
    myType = type;
    myBits = bits;
    mySimulatorArch = simulatorArch;
  }

  private static ArchitectureValue known(String id, ArchitectureType type, int bits, boolean simulatorArch) {
    ArchitectureValue result = new ArchitectureValue(id, type, bits, simulatorArch);
    ourKnown.put(id, result);
    return result;
  }

  private static ArchitectureType typeOf(String id) {
    // Matching ignores case, using the root locale, so "X86_64H" maps to X86_64; the i386 pattern
    // must match the whole id, so "i686" maps to I386 and "i786" to UNKNOWN.
    String lower = id.toLowerCase(Locale.ROOT);
    if (lower.startsWith("x86_64")) return ArchitectureType.X86_64;
    if (lower.matches("i[3-6]86")) return ArchitectureType.I386;
    if (lower.startsWith("arm64") || lower.equals("aarch64")) return ArchitectureType.ARM64;
    if (lower.startsWith("ppc")) return ArchitectureType.PPC;
    return ArchitectureType.UNKNOWN;
  }

  /**
   * The known instance of the id, or a new value for an id not known here; null for no id.
   */
  public static ArchitectureValue create(@Nullable @NonNls String id) {
    if (id == null) return null;
    // The lookup is case-sensitive, so "ARM64" is not found; it becomes a new ARM64 value with 64
    // bits that does not equal arm64.
    ArchitectureValue known = ourKnown.get(id);
    return known != null ? known : new ArchitectureValue(id);
  }

  @NotNull
  public String getId() {
    return myId;
  }

  @NotNull
  public ArchitectureType getType() {
    return myType;
  }

  public int getBits() {
    return myBits;
  }

  /**
   * Whether this is an Intel architecture, the ones simulators ran on before Apple silicon.
   */
  public boolean isSimulatorArch() {
    return mySimulatorArch;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hashing use only the id, so separately built values with the same id match.
    return this == o || o instanceof ArchitectureValue && myId.equals(((ArchitectureValue)o).myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }

  @Override
  public String toString() {
    return myId;
  }

  /** Architectures order by their ids. */
  @Override
  public int compareTo(@NotNull ArchitectureValue o) {
    // Compares by char code and is case-sensitive: "arm64" sorts before "armv7" because '6' comes
    // before 'v'.
    return myId.compareTo(o.myId);
  }
}
