package com.jetbrains.cidr.execution.debugger.backend.gdb;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerCommandException;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLRegisterSet;
import com.jetbrains.cidr.execution.debugger.backend.LLRegistersKt;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.evaluation.CidrRegisterValue;
import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.toolchains.OSType;
import com.pty4j.WinSize;
import com.pty4j.unix.Pty;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GDBDriver extends DebuggerDriver {
  private final static Pattern SHOW_ARCH_PATTERN = Pattern.compile("^The target architecture is set to \"auto\" \\(currently \"(.*)\"\\)\\.$");
  private final static Pattern SHOW_ARCH_PATTERN_GDB9 = Pattern.compile("^The target architecture is set automatically \\(currently (.*)\\)$");
  @NotNull
  private final DebuggerDriverConfiguration myStarter;
  @Nullable
  private Pty myPty;
  private final AtomicReference<GDBArchInfo> myCachedArchInfo = new AtomicReference<>();
  @Nullable
  private volatile Boolean mySupportsFreezeOtherThreads;
  @Nullable
  private volatile String myDefaultSchedulerLockingMode;
  private final AtomicReference<@NotNull GDBExclusiveThread> myExclusiveThread = new AtomicReference<>(GDBExclusiveThread.None.INSTANCE);
  private static final Key<LLValueLoader> LLVALUE_DATA_LOADER = Key.create("GDBDriver.LLVALUE_DATA_LOADER");
  private static final Key<LLValueLoadedData> LLVALUE_DATA = Key.create("GDBDriver.LLVALUE_DATA");
  private static final Key<LLValue> REGISTER_CHILDREN_VAR = Key.create("GDBDriver.REGISTER_CHILDREN_VAR");

  @NotNull
  private static String makeFVKey(@NotNull String frameAddr, @NotNull String name) {
    // E.g. frame "0x1000" and name "i" give "0x1000-i".
    return frameAddr + "-" + name;
  }

  private boolean isWindows() {
    return getHostMachine().getOSType() == OSType.WIN;
  }

  private boolean isMac() {
    return getHostMachine().getOSType() == OSType.MAC;
  }

  private boolean isUnix() {
    // Every non-Windows host counts as Unix, macOS included.
    return !isWindows();
  }

  private boolean isMacOSSierra() {
    // True for any local host when the IDE runs on macOS. No OS version is checked.
    return !getHostMachine().isRemote() && SystemInfo.isMac;
  }

  private boolean isLinux() {
    return getHostMachine().getOSType() == OSType.LINUX;
  }

  private void initSupportsFreezeOtherThreads(@NotNull StopPlace stopPlace) throws ExecutionException {
    if (mySupportsFreezeOtherThreads == null) {
      // Probed once, on the first stop that reaches here. Later calls reuse the stored answer.
      mySupportsFreezeOtherThreads = checkSupportsFreezeOtherThreads(stopPlace);
    }
  }

  private boolean checkSupportsFreezeOtherThreads(@NotNull StopPlace stopPlace) throws ExecutionException {
    final GDBTuple defaultMode;
    try {
      defaultMode = gdbShow("scheduler-locking");
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug("Failed to show scheduler-locking, assume it is not supported");
      return false;
    }
    myDefaultSchedulerLockingMode = defaultMode.getString("value");
    if (myDefaultSchedulerLockingMode == null) {
      CidrDebuggerLog.LOG.debug("Empty default scheduler-locking value, disable freeze thread support");
      return false;
    }
    // if value is 'on' we can freeze
    if ("on".equals(myDefaultSchedulerLockingMode)) {
      // so update to off
      myDefaultSchedulerLockingMode = "off";
      // Locking is already on by default, so the current thread is already exclusive. Recording
      // "off" as the default makes a later unfreeze actually release the other threads.
      updateExclusiveThread(myExclusiveThread.get(), it -> new GDBExclusiveThread.Exclusive.Alive(stopPlace.thread.getId()));
      return true;
    }
    // try to set scheduler-locking to 'on'
    try {
      // Support is probed by switching locking on and then restoring the saved default. A rejected
      // set means the feature is unavailable.
      gdbSet("scheduler-locking", "on");
    }
    catch (DebuggerCommandException e) {
      CidrDebuggerLog.LOG.debug("Scheduler-locking is not supported");
      return false;
    }
    // try to restore previous value
    try {
      gdbSet("scheduler-locking", myDefaultSchedulerLockingMode);
    }
    catch (DebuggerCommandException e) {
      // Only a warning here: locking did work, so support is still reported even if the old mode
      // stays active.
      CidrDebuggerLog.LOG.warn("Failed to restore default scheduler-locking mode");
    }
    return true;
  }

  @Override
  public boolean supportsFreezeOtherThreads() {
    // Until the probe has run, the feature is reported as unsupported.
    return ObjectUtils.notNull(mySupportsFreezeOtherThreads, false);
  }

  @Override
  public void freezeOtherThreads(@NotNull LLThread thread) throws ExecutionException, DebuggerCommandException {

    gdbSet("scheduler-locking", "on");

    updateExclusiveThread(myExclusiveThread.get(), it -> new GDBExclusiveThread.Exclusive.Alive(thread.getId()));
  }

  @Override
  public void unfreezeAllThreads(@NotNull LLThread thread) throws ExecutionException, DebuggerCommandException {
    // If the exclusive thread has exited, select the given thread before turning scheduler-locking off.

    final GDBExclusiveThread exclusiveThread = myExclusiveThread.get();

    if (exclusiveThread instanceof GDBExclusiveThread.Exclusive.Exited) {
      sendRequestAndWaitForDone("-thread-select %d", thread.getId());
    }

    gdbSet("scheduler-locking", myDefaultSchedulerLockingMode);

    updateExclusiveThread(exclusiveThread, it -> GDBExclusiveThread.None.INSTANCE);
  }

  @Override
  public void resize(int columns, int rows) throws DebuggerCommandException, ExecutionException {
    // Without an open pty the resize is ignored. I/O errors are logged, not thrown.
    if (myPty != null && !myPty.isClosed()) {
      try {
        myPty.setWindowSize(new WinSize(columns, rows), null);
      }
      catch (IOException e) {
        CidrDebuggerLog.LOG.warn(e);
      }
    }
  }

  private void updateExclusiveThread(@NotNull GDBExclusiveThread currentExclusiveThread, @NotNull Function<GDBExclusiveThread, GDBExclusiveThread> transition) {
    final GDBExclusiveThread newState = transition.apply(currentExclusiveThread);
    // The swap only succeeds if the state still equals the value read by the caller. If another
    // update got in first, this transition is dropped without notice.
    myExclusiveThread.compareAndSet(currentExclusiveThread, newState);
  }

  @Override
  public boolean supportsMemoryWrite() {
    return true;
  }

  @Override
  public void writeMemory(@NotNull Address address, byte[] bytes) throws ExecutionException, DebuggerCommandException {
    // Bytes are sent as two hex digits each, so three bytes become six characters.
    sendRequestAndWaitForDone("-data-write-memory-bytes %s \"%s\"", address, StringUtil.toHexString(bytes));
  }

  @Override
  public boolean supportsRegisters() {
    return true;
  }

  @NotNull
  @Override
  public List<LLValue> getRegisters(@NotNull LLThread thread, @NotNull LLFrame frame)
    throws ExecutionException, DebuggerCommandException {
    return getRegisters(thread.getId(), frame.getIndex(), Set.of());
  }

  @NotNull
  @Override
  public List<LLValue> getRegisters(@NotNull LLThread thread, @NotNull LLFrame frame, @NotNull Set<String> registerNames)
    throws ExecutionException, DebuggerCommandException {
    return getRegisters(thread.getId(), frame.getIndex(), registerNames);
  }

  @NotNull
  private List<LLValue> getRegisters(long threadId, int frameIndex, @NotNull Set<String> registerNames)
    throws ExecutionException, DebuggerCommandException {
    return executeCommand(() -> doGetRegisters(threadId, frameIndex, registerNames));
  }

  @NotNull
  private List<LLValue> doGetRegisters(long threadId, int frameIndex, @NotNull Set<String> registerNames)
    throws ExecutionException, DebuggerCommandException {
    if (getState() != TargetState.SUSPENDED) {
      // getting err when target isn't frozen. e.g. when target is already exited
      return Collections.emptyList();
    }

    String regNums = "";
    List<String> names = getArchInfo().getRegisterNames();

    // An empty name set asks for every register. Otherwise GDB gets the numbers, e.g. names [rax,
    // rbx, rcx] and {rcx, rax} give " 0 2".
    if (!registerNames.isEmpty()) {
      StringBuilder regNumsBuilder = new StringBuilder();

      for (int i = 0; i < names.size(); i++) {
        String registerName = names.get(i);
        if (registerNames.contains(registerName)) {
          regNumsBuilder.append(" ").append(i);
        }
      }

      // No requested name is known, and an empty number list would make GDB return all registers.
      if (regNumsBuilder.isEmpty()) {
        return Collections.emptyList();
      }

      regNums = regNumsBuilder.toString();
    }

    // "r" asks for raw values and "N" for natural values, in two separate requests.
    GDBTuple rawValues = sendRequestAndWaitForDone(
      "-data-list-register-values --thread %d --frame %d --skip-unavailable r%s",
      threadId, frameIndex, regNums).getResultList().getTupleOrEmpty("register-values");

    GDBTuple naturalValues = sendRequestAndWaitForDone(
      "-data-list-register-values --thread %d --frame %d --skip-unavailable N%s",
      threadId, frameIndex, regNums).getResultList().getTupleOrEmpty("register-values");

    List<LLValue> result = new ArrayList<>(rawValues.size());
    for (int i = 0; i < rawValues.size(); i++) {
      GDBTuple value = ObjectUtils.tryCast(rawValues.get(i), GDBTuple.class);
      if (value == null) {
        continue;
      }
      int regNumber = value.getInt("number", -1);
      String rawValue = value.getString("value", null);
      // Register numbers outside the names list are skipped.
      String registerName = 0 <= regNumber && regNumber < names.size() ? names.get(regNumber) : null;
      if (rawValue != null && registerName != null) {
        // Natural values are paired with raw values by position, not by register number. A missing
        // entry yields no alternative value.
        GDBTuple naturalValueTuple = i < naturalValues.size() ? ObjectUtils.tryCast(naturalValues.get(i), GDBTuple.class) : null;
        String naturalValue = naturalValueTuple != null ? naturalValueTuple.getString("value", null) : null;

        GDBRegisterValue parsedRawValue = GDBRegistersKt.parseRawValue(rawValue);

        boolean modifiable = true;
        if (parsedRawValue.isCompound || parsedRawValue.width >= 16) {
          // compound and wide registers are read-only and get no alternative value
          modifiable = false;
          naturalValue = null;
        }

        if (naturalValue != null) {
          // Strips surrounding brackets, e.g. "[ ZF PF ]" becomes "ZF PF".
          naturalValue = StringUtil.trimEnd(StringUtil.trimStart(naturalValue, "["), "]").trim();
        }

        // The expression "$name" lets GDB evaluate the register directly.
        LLValue register = new LLValue(registerName, "", null, null, "$" + registerName);
        register.putUserData(LLVALUE_DATA, new LLValueLoadedData(registerName, null, null, false, parsedRawValue.isCompound, parsedRawValue.hex, null, true));
        register.putUserData(CidrRegisterValue.IS_REGISTER_VALUE, true);
        register.putUserData(CidrRegisterValue.RAW_VALUE, parsedRawValue.hex);
        register.putUserData(CidrRegisterValue.ALTERNATIVE_VALUE, naturalValue);
        register.putUserData(CidrRegisterValue.MODIFIABLE, modifiable);

        if (parsedRawValue.isCompound) {
          // Compound registers get a child holder whose contents load lazily for this thread and
          // frame.
          final LLValue childrenVar = new LLValue("$" + registerName, "", null, null, "");
          childrenVar.putUserData(LLVALUE_DATA_LOADER, new FrameValueLoader(registerName, threadId, frameIndex));

          register.putUserData(REGISTER_CHILDREN_VAR, childrenVar);
        }

        result.add(register);
      }
    }

    return result;
  }

  @Override
  public @Nullable String getArchitecture() throws ExecutionException, DebuggerCommandException {
    return getArchInfo().getArchitecture();
  }

  @Override
  public @NotNull List<LLRegisterSet> getRegisterSets() throws ExecutionException, DebuggerCommandException {
    return getArchInfo().getRegisterSets();
  }

  @NotNull
  private GDBArchInfo getArchInfo() throws DebuggerCommandException, ExecutionException {
    // Not locked: concurrent first calls may each compute, and the last set wins.
    GDBArchInfo result = myCachedArchInfo.get();
    if (result != null) {
      return result;
    }

    String architecture = computeArchitecture();
    List<String> registerNames = computeRegisterNames();
    List<LLRegisterSet> registerSets = computeRegisterSets(architecture, registerNames);

    result = new GDBArchInfo(architecture, registerSets, registerNames);
    myCachedArchInfo.set(result);
    return result;
  }

  @NotNull
  public String computeArchitecture() throws ExecutionException, DebuggerCommandException {
    String architecture = gdbShow("architecture").getString("value");
    // An empty value or "auto" does not name the architecture, so the console output is parsed
    // instead.
    if (StringUtil.isNotEmpty(architecture) && !architecture.equals("auto")) {
      return architecture;
    }

    String showArchitectureOutput =
      executeCommand(() -> sendRequestAndWaitForRunning("%s", createConsoleCommand("show architecture"))).getOutput().trim();

    // Matches the older wording, e.g. 'The target architecture is set to "auto" (currently
    // "i386:x86-64").' gives i386:x86-64.
    Matcher matcher = SHOW_ARCH_PATTERN.matcher(showArchitectureOutput);

    if (matcher.matches()) {
      return matcher.group(1).trim();
    }

    // Matches the newer wording, which has no quotes and no trailing period.
    matcher = SHOW_ARCH_PATTERN_GDB9.matcher(showArchitectureOutput);

    if (matcher.matches()) {
      return matcher.group(1).trim();
    }

    CidrDebuggerLog.LOG.debug("The 'show architecture' output doesn't match the pattern");

    // fall back to asking Python for the selected frame's architecture
    Response response = executeCommand(() -> sendRequestAndWaitForRunning("%s", createConsoleCommand("python print(gdb.selected_frame().architecture().name())")));
    return response.getOutput().trim();
  }

  @NotNull
  private List<String> computeRegisterNames() throws GDBCommandException, ExecutionException {
    GDBTuple names = sendRequestAndWaitForDone("-data-list-register-names").getResultList().getTupleOrEmpty("register-names");
    List<String> result = new ArrayList<>();
    for (int i = 0; i < names.size(); i++) {
      String regName = ObjectUtils.tryCast(names.get(i), String.class);
      // Null or non-string entries become "" so that list index i always equals GDB register
      // number i.
      result.add(StringUtil.notNullize(regName));
    }
    return result;
  }

  @NotNull
  private List<LLRegisterSet> computeRegisterSets(@NotNull String architecture, @NotNull List<String> registerNames)
    throws ExecutionException {
    List<LLRegisterSet> result = getUserFriendlyRegisterSets(architecture, registerNames);
    return result != null ? result : getInternalGdbRegisterSets();
  }

  @Nullable
  private static List<LLRegisterSet> getUserFriendlyRegisterSets(@NotNull String architecture, @NotNull List<String> registerNames) {
    try {
      List<LLRegisterSet> wellKnownSets = getWellKnownRegisterSets(architecture);
      if (wellKnownSets == null) {
        return null;
      }

      List<LLRegisterSet> result = new ArrayList<>();
      LinkedHashSet<String> registers = new LinkedHashSet<>(registerNames);
      // Drops the placeholders for unnamed register numbers.
      registers.remove("");

      // Our register sets should be a subset of the given register names
      for (LLRegisterSet regSet : wellKnownSets) {
        // remove() is true only the first time, so a register listed in several known sets lands
        // in the first one. Sets left empty are dropped.
        List<String> availableRegisters = ContainerUtil.filter(regSet.getRegisters(), name -> registers.remove(name));
        if (!availableRegisters.isEmpty()) {
          result.add(new LLRegisterSet(regSet.getName(), availableRegisters));
        }
      }

      // Registers that no known set claimed are still shown, under "Other".
      if (!registers.isEmpty()) {
        result.add(new LLRegisterSet("Other", new ArrayList<>(registers)));
      }

      return result;
    }
    catch (Exception e) {
      return null;
    }
  }

  @Nullable
  private static List<LLRegisterSet> getWellKnownRegisterSets(@Nullable String arch) {
    if (arch == null) {
      return null;
    }
    // Substring match, so "i386:x86-64" selects the x86 sets. x86 is tested before aarch64.
    if (arch.contains("x86")) {
      return LLRegistersKt.getX86();
    }
    else if (arch.contains("aarch64")) {
      return LLRegistersKt.getAarch64();
    }
    else {
      return null;
    }
  }

  @NotNull
  private List<LLRegisterSet> getInternalGdbRegisterSets() throws ExecutionException {
    String registerGroupsTable = executeCommandNoUserException(
      () -> sendSilentRequestAndWaitForDone("maintenance print register-groups").getOutput());

    String[] lines = StringUtil.splitByLines(registerGroupsTable);
    // Empty output yields no sets rather than an error.
    if (lines.length == 0) {
      return Collections.emptyList();
    }
    // Insertion order keeps groups in the order GDB first lists them.
    Map<String, List<String>> groupRegisters = new LinkedHashMap<>();

    String header = lines[0];
    // columns may be shifted when a line splits into more items than the header,
    // that's why the last item is taken instead of a fixed index
    int columnCount = StringUtil.split(header, " ").size();

    for (int i = 1; i < lines.length; i++) {
      String line = lines[i];
      List<String> columns = StringUtil.split(line, " ");
      String regName = columns.isEmpty() ? null : columns.get(0);
      // Rows whose name starts with "*" and rows named '' are not listed.
      if (regName != null && !regName.startsWith("*") && !regName.equals("''")) {
        // A row shorter than the header has no group column and goes to "other". Groups are comma
        // separated, e.g. "general,all" adds the register to both.
        String concatenatedGroupNames = (columns.size() < columnCount) ? "other" : ContainerUtil.getLastItem(columns);
        for (String group : StringUtil.split(concatenatedGroupNames, ",")) {
          List<String> registers = groupRegisters.get(group);
          if (registers == null) {
            registers = new ArrayList<>();
            groupRegisters.put(group, registers);
          }
          registers.add(regName);
        }
      }
    }

    List<LLRegisterSet> result = new ArrayList<>();
    for (Map.Entry<String, List<String>> entry : groupRegisters.entrySet()) {
      String groupName = entry.getKey();
      List<String> registers = entry.getValue();
      result.add(new LLRegisterSet(groupName, registers));
    }
    return result;
  }

  /**
   * The default delegate adds nothing. It is replaced through the setter.
   */
  private ThreadFrameInfoDriverDelegate myThreadFrameInfoDriverDelegate = new ThreadFrameInfoDriverDelegate() {

  };

  public void setThreadFrameInfoDriverDelegate(@NotNull ThreadFrameInfoDriverDelegate driverDelegate) {
    myThreadFrameInfoDriverDelegate = driverDelegate;
  }

  @Override
  @NotNull
  public HostMachine getHostMachine() {
    return myStarter.getHostMachine();
  }

  @NotNull
  private String toEnvPath(@NotNull String path) {
    return myStarter.convertToEnvPath(path);
  }
}
