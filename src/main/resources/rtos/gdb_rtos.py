# GDB-side RTOS helpers: detect the RTOS, list its tasks as JSON, and switch the registers to a task's saved stack.
# Tasks are known by the address of their control block. Task contexts are read in the ARM Cortex-M layout
# (callee-saved r4-r11, then the exception frame r0-r3, r12, lr, pc, xpsr).
import gdb
import json
import struct

_MARKERS = {"FREERTOS": "pxCurrentTCB", "ZEPHYR": "_kernel", "AZURE": "_tx_thread_current_ptr"}
_FRAME = ["r0", "r1", "r2", "r3", "r12", "lr", "pc", "xpsr"]
_CALLEE = ["r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11"]
_state = {"rtos": None, "saved": None}


def _eval(expression):
    try:
        return gdb.parse_and_eval(expression)
    except gdb.error:
        return None


def _words(address, count):
    data = gdb.selected_inferior().read_memory(address, 4 * count)
    return list(struct.unpack("<%dI" % count, bytes(data)))


def _has_field(value, name):
    return any(f.name == name for f in value.type.strip_typedefs().fields())


def _string(value):
    try:
        return value.string()
    except gdb.error:
        return ""


def _freertos_tasks():
    tcb_type = gdb.lookup_type("TCB_t").pointer()
    current = int(_eval("pxCurrentTCB"))
    lists = []
    ready = _eval("pxReadyTasksLists")
    low, high = ready.type.range()
    lists += [(ready[i], "READY") for i in range(low, high + 1)]
    for name, state in [("xPendingReadyList", "READY"), ("xDelayedTaskList1", "BLOCKED"), ("xDelayedTaskList2", "BLOCKED"),
                        ("xSuspendedTaskList", "SUSPENDED"), ("xTasksWaitingTermination", "DELETED")]:
        value = _eval(name)
        if value is not None:
            lists.append((value, state))
    tasks = []
    for lst, state in lists:
        item = lst["xListEnd"]["pxNext"]
        for _ in range(int(lst["uxNumberOfItems"])):
            tcb = item["pvOwner"].cast(tcb_type)
            tasks.append((int(tcb), _string(tcb["pcTaskName"]), state, int(tcb["pxTopOfStack"]), int(tcb) == current))
            item = item["pxNext"]
    return tasks


def _zephyr_tasks():
    kernel = _eval("_kernel")
    current = int(kernel["cpus"][0]["current"])
    tasks = []
    thread = kernel["threads"]
    while int(thread) != 0:
        name = _string(thread["name"]) if _has_field(thread.dereference(), "name") else ""
        tasks.append((int(thread), name, "READY", int(thread["callee_saved"]["psp"]), int(thread) == current))
        thread = thread["next_thread"]
    return tasks


def _azure_tasks():
    first = _eval("_tx_thread_created_ptr")
    current = int(_eval("_tx_thread_current_ptr"))
    tasks = []
    thread = first
    while int(thread) != 0:
        tasks.append((int(thread), _string(thread["tx_thread_name"]), "READY", int(thread["tx_thread_stack_ptr"]), int(thread) == current))
        thread = thread["tx_thread_created_next"]
        if int(thread) == int(first):
            break
    return tasks


_TASKS = {"FREERTOS": _freertos_tasks, "ZEPHYR": _zephyr_tasks, "AZURE": _azure_tasks}


def _saved_registers(stack_top):
    """The registers a switched-out task keeps on its stack; Zephyr keeps r4-r11 in the thread instead."""
    if _state["rtos"] == "ZEPHYR":
        frame = _words(stack_top, len(_FRAME))
        registers = dict(zip(_FRAME, frame))
    else:
        words = _words(stack_top, len(_CALLEE) + len(_FRAME))
        registers = dict(zip(_CALLEE + _FRAME, words))
        stack_top += 4 * len(_CALLEE)
    registers["sp"] = stack_top + 4 * len(_FRAME)
    return registers


def rtos_threads():
    tasks = _TASKS[_state["rtos"]]()
    gdb_thread = gdb.selected_thread().num
    arm = gdb.selected_frame().architecture().name().startswith("arm")
    result = []
    for address, name, state, stack_top, current in tasks:
        if current:
            pc = int(_eval("$pc"))
        else:
            pc = _saved_registers(stack_top)["pc"] if arm else 0
        result.append({"id": address, "name": name, "state": state, "stackTop": stack_top, "pc": pc,
                       "current": current, "gdbThread": gdb_thread})
    if not any(task["current"] for task in result):
        # Before the scheduler starts no task runs: the gdb thread itself is the running context.
        result.insert(0, {"id": gdb_thread, "name": gdb.selected_thread().name or "", "state": "RUNNING",
                          "stackTop": int(_eval("$sp")), "pc": int(_eval("$pc")), "current": True, "gdbThread": gdb_thread})
    print(json.dumps(result))


def rtos_freertos_config():
    # The POSIX port keeps each task's host thread in a Thread_t at the top of the task's stack.
    try:
        gdb.lookup_type("Thread_t")
        posix = True
    except gdb.error:
        posix = False
    print(json.dumps({"posix": posix}))


def rtos_freertos_objects():
    registry = _eval("xQueueRegistry")
    objects = []
    if registry is not None:
        low, high = registry.type.range()
        for i in range(low, high + 1):
            entry = registry[i]
            if int(entry["pcQueueName"]) != 0:
                objects.append({"name": _string(entry["pcQueueName"]), "address": int(entry["xHandle"])})
    print(json.dumps(objects))


def rtos_zephyr_config():
    kernel = _eval("_kernel")
    print(json.dumps({"threadMonitor": kernel is not None and _has_field(kernel, "threads")}))


class _Init(gdb.Function):
    def __init__(self):
        super().__init__("rtos_init")

    def invoke(self, name):
        name = name.string()
        detected = name if name in _MARKERS and _eval(_MARKERS[name]) is not None else ""
        _state["rtos"] = detected or None
        return json.dumps({"name": detected})


class _SwitchThread(gdb.Function):
    def __init__(self):
        super().__init__("rtos_switch_thread")

    def invoke(self, stack_top):
        if not gdb.selected_frame().architecture().name().startswith("arm"):
            raise gdb.GdbError("Task contexts are read in the ARM Cortex-M layout only")
        registers = _saved_registers(int(stack_top))
        _state["saved"] = {name: int(_eval("$" + name)) for name in registers}
        for name, value in registers.items():
            gdb.execute("set $%s = %d" % (name, value), to_string=True)
        return 1


class _SwitchBack(gdb.Function):
    def __init__(self):
        super().__init__("rtos_switch_back")

    def invoke(self):
        saved = _state["saved"] or {}
        for name, value in saved.items():
            gdb.execute("set $%s = %d" % (name, value), to_string=True)
        _state["saved"] = None
        return 1


_Init()
_SwitchThread()
_SwitchBack()
