/*
 * Builds the Peripherals tab from an SVD file and fills in register values on request. parse turns
 * the XML into Peripheral, Register and Field objects, resolving derived peripherals, clusters and
 * dim arrays into registers at absolute addresses. loadSvdFile puts them into a three-level tree
 * under myRoot. Refresh posts one GDB examine command per register of the selected peripheral,
 * stores each parsed result in Register.value, and reloads the model on the Swing thread, where
 * getValueAt formats the values and computes each field's value from its parent register.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.svd;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.ui.content.Content;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Peripherals tab of an embedded debug session: the peripherals, registers and bit fields an
 * SVD (CMSIS System View Description) file describes, with the register values read from the
 * target through GDB.
 */
public class SvdPanel extends JPanel {
  public static final String PERIPHERALS_CONTENT_ID = "Peripherals";

  /** Adds the Peripherals tab for the process to the session's UI. */
  public static void registerPeripheralTab(@NotNull CidrDebugProcess process, @NotNull RunnerLayoutUi ui) {
    SvdPanel panel = new SvdPanel(process);
    // The last argument makes the table the component that takes focus when the tab is shown.
    Content content = ui.createContent(PERIPHERALS_CONTENT_ID, panel, "Peripherals", null, panel.myTable);
    content.setCloseable(false);
    ui.addContent(content);
  }

  /** A bit field of a register: bits lsb..msb. */
  public static final class Field {
    public final String name;
    public final String description;
    public final int lsb;
    public final int msb;

    Field(String name, String description, int lsb, int msb) {
      this.name = name;
      this.description = description;
      this.lsb = lsb;
      this.msb = msb;
    }

    @Override
    public String toString() {
      return name;
    }

    /** The field's bits of the register value. */
    public long valueOf(long registerValue) {
      // Example: lsb 4 and msb 7 give width 4 and mask 0xF, so the register value 0xAB yields 0xA.
      int width = msb - lsb + 1;
      // A 64-bit field needs the all-ones mask because Java shifts a long by the count mod 64, so
      // 1L << 64 would be 1 and the mask 0.
      long mask = width >= 64 ? -1L : (1L << width) - 1;
      // The unsigned shift keeps a set top bit from filling the result with ones.
      return (registerValue >>> lsb) & mask;
    }
  }

  /** A register at an absolute address, size in bits; its value is null until read. */
  public static final class Register {
    public final String name;
    public final String description;
    public final long address;
    public final int size;
    public final String access;
    public final List<Field> fields;
    /**
     * Written by the driver command in refreshSelected and read on the Swing thread in getValueAt.
     */
    volatile @Nullable Long value;

    Register(String name, String description, long address, int size, String access, List<Field> fields) {
      this.name = name;
      this.description = description;
      this.address = address;
      this.size = size;
      this.access = access;
      this.fields = fields;
    }

    public @Nullable Long getValue() {
      return value;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * A peripheral with its registers, whose addresses already include the base address.
   */
  public static final class Peripheral {
    public final String name;
    public final String description;
    public final long baseAddress;
    public final List<Register> registers;

    Peripheral(String name, String description, long baseAddress, List<Register> registers) {
      this.name = name;
      this.description = description;
      this.baseAddress = baseAddress;
      this.registers = registers;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private final CidrDebugProcess myProcess;
  /**
   * Hidden root; its children hold Peripheral objects, theirs Register, theirs Field, and
   * refreshSelected and getValueAt depend on that depth order.
   */
  private final DefaultMutableTreeNode myRoot = new DefaultMutableTreeNode("Peripherals");
  private final SvdTreeTableModel myModel = new SvdTreeTableModel(myRoot);
  private final TreeTable myTable = new TreeTable(myModel);
  private final JLabel myStatus = new JLabel("No SVD file loaded");

  public SvdPanel(@NotNull CidrDebugProcess process) {
    super(new BorderLayout());
    myProcess = process;
    myTable.setRootVisible(false);
    // Speed search matches the node's toString, which is the peripheral, register or field name.
    new ExpandingTreeTableSpeedSearch(myTable, path -> String.valueOf(path.getLastPathComponent()));
    JButton load = new JButton("Load SVD File...");
    load.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser();
      // Cancelling the dialog leaves the tab as it is.
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) loadSvdFile(chooser.getSelectedFile());
    });
    JButton refresh = new JButton("Refresh");
    refresh.addActionListener(e -> refreshSelected());
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    toolbar.add(load);
    toolbar.add(refresh);
    toolbar.add(myStatus);
    add(toolbar, BorderLayout.NORTH);
    add(new JScrollPane(myTable), BorderLayout.CENTER);
  }

  /** Shows the peripherals of the file; a file that does not parse leaves the tab as it was. */
  public void loadSvdFile(@NotNull File file) {
    List<Peripheral> peripherals;
    try {
      // Parsing comes before any change to the tree, so an exception from it leaves the tree whole
      // and only the status text changes.
      peripherals = parse(file);
    }
    catch (Exception e) {
      myStatus.setText("Cannot read " + file.getName() + ": " + e.getMessage());
      return;
    }
    // The tree is rebuilt from new Register objects, so values read from a previous file are gone.
    myRoot.removeAllChildren();
    for (Peripheral peripheral : peripherals) {
      DefaultMutableTreeNode peripheralNode = new DefaultMutableTreeNode(peripheral);
      for (Register register : peripheral.registers) {
        DefaultMutableTreeNode registerNode = new DefaultMutableTreeNode(register);
        for (Field field : register.fields) registerNode.add(new DefaultMutableTreeNode(field));
        peripheralNode.add(registerNode);
      }
      myRoot.add(peripheralNode);
    }
    // The nodes were changed directly rather than through the model's insert methods, so the tree
    // must be told to reload.
    myModel.reload();
    myStatus.setText(file.getName() + ": " + peripherals.size() + " peripherals");
  }

  /** Reads the registers of the selected peripheral (or of the selected register's peripheral). */
  private void refreshSelected() {
    TreePath path = myTable.getTree().getSelectionPath();
    // Fewer than two components means nothing or only the root is selected; component 1 is the
    // peripheral node whether a peripheral, register or field is selected.
    if (path == null || path.getPathCount() < 2) return;
    Peripheral peripheral = (Peripheral)((DefaultMutableTreeNode)path.getPathComponent(1)).getUserObject();
    // All registers are read one after another inside one driver command.
    myProcess.postCommand(driver -> {
      for (Register register : peripheral.registers) {
        // Output with no value stores null, which the table shows as blank.
        register.value = parseMemoryValue(driver.executeInterpreterCommand(readCommand(register)));
      }
      // One reload after the whole peripheral is read, back on the Swing thread.
      SwingUtilities.invokeLater(myModel::reload);
    });
  }

  /** The GDB command that examines the register: one unit of its size, in hex. */
  static @NotNull String readCommand(@NotNull Register register) {
    // Example: a 16-bit register at 0x40021000 gives "x/1hx 0x40021000"; 32 bits and any other
    // size use the word unit.
    String unit = switch (register.size) {
      case 8 -> "b";
      case 16 -> "h";
      case 64 -> "g";
      default -> "w";
    };
    return "x/1" + unit + "x 0x" + Long.toHexString(register.address);
  }

  /** The value in GDB's examine output ("0x40021000 <RCC>:\t0x00000083"); null when it has none. */
  static @Nullable Long parseMemoryValue(@NotNull String output) {
    // The last colon skips the address and symbol label; with no colon, -1 + 1 takes the whole
    // output.
    int colon = output.lastIndexOf(':');
    String text = output.substring(colon + 1).trim();
    if (!text.startsWith("0x")) return null;
    try {
      // The first hex word is taken: "0x00000083" gives 131. Unsigned parsing lets a 64-bit value
      // with its top bit set fit.
      return Long.parseUnsignedLong(text.substring(2).split("\\s+")[0], 16);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  // --- the SVD file ---

  /** The peripherals of an SVD file, in file order; derived peripherals get the registers of the one they derive from. */
  public static @NotNull List<Peripheral> parse(@NotNull File file) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // With entity references not expanded and DOCTYPE declarations refused, a file declaring a
    // DOCTYPE fails to parse.
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document document = factory.newDocumentBuilder().parse(file);
    Element device = document.getDocumentElement();
    // Device-level size (32 when absent) and access are the defaults that peripherals and their
    // registers fall back to.
    int defaultSize = (int)number(childText(device, "size"), 32);
    String defaultAccess = childText(device, "access");

    // LinkedHashMap keeps file order; a repeated name keeps its first position but the later
    // element.
    Map<String, Element> byName = new LinkedHashMap<>();
    Element peripheralsElement = child(device, "peripherals");
    // A device without a peripherals element has no peripherals.
    if (peripheralsElement == null) return List.of();
    for (Element element : children(peripheralsElement, "peripheral")) {
      byName.put(childText(element, "name"), element);
    }
    List<Peripheral> result = new ArrayList<>();
    for (Element element : byName.values()) {
      String derivedFrom = element.getAttribute("derivedFrom");
      // An absent attribute or a name not found in the file gives no base, so only the
      // peripheral's own elements and the device defaults count.
      Element base = derivedFrom.isEmpty() ? null : byName.get(derivedFrom);
      // The peripheral's own baseAddress wins; otherwise the base's, otherwise 0.
      long baseAddress = number(childText(element, "baseAddress"), base == null ? 0 : number(childText(base, "baseAddress"), 0));
      String description = firstNonNull(childText(element, "description"), base == null ? null : childText(base, "description"));
      // Register size falls back from the peripheral to its base and then to the device default.
      int size = (int)number(childText(element, "size"), base == null ? defaultSize : number(childText(base, "size"), defaultSize));
      String access = firstNonNull(childText(element, "access"), defaultAccess);
      Element registers = child(element, "registers");
      // Borrowed registers are placed at the derived peripheral's address: a register at offset 4
      // of a base at 0x4000C000, taken by a peripheral at 0x4000D000, lands at 0x4000D004.
      if (registers == null && base != null) registers = child(base, "registers");
      List<Register> registerList = new ArrayList<>();
      // A peripheral with no registers element keeps an empty list.
      if (registers != null) addRegisters(registers, baseAddress, size, access, registerList);
      result.add(new Peripheral(childText(element, "name"), description, baseAddress, registerList));
    }
    return result;
  }

  /** The registers of a registers or cluster element, clusters flattened at their offset. */
  private static void addRegisters(@NotNull Element parent, long address, int defaultSize, @Nullable String defaultAccess,
                                   @NotNull List<Register> result) {
    // All element children are taken, and the check below keeps only clusters and registers.
    for (Element element : children(parent, null)) {
      boolean cluster = element.getTagName().equals("cluster");
      if (!cluster && !element.getTagName().equals("register")) continue;
      long offset = number(childText(element, "addressOffset"), 0);
      int size = (int)number(childText(element, "size"), defaultSize);
      String access = firstNonNull(childText(element, "access"), defaultAccess);
      List<String> names = dimNames(element);
      long increment = number(childText(element, "dimIncrement"), 0);
      // Example: dim 4, dimIncrement 4 and addressOffset 0x10 under 0x40000000 give addresses
      // 0x40000010, 0x40000014, 0x40000018 and 0x4000001C.
      for (int i = 0; i < names.size(); i++) {
        long at = address + offset + i * increment;
        if (cluster) {
          // A cluster's registers are offset from the cluster's own address and inherit its size
          // and access.
          addRegisters(element, at, size, access, result);
        }
        else {
          // Fields are parsed anew for each array element, so each register gets its own list.
          result.add(new Register(names.get(i), childText(element, "description"), at, size, access, fields(element)));
        }
      }
    }
  }

  /** The element's name, or for an array (dim) one name per element, %s replaced by each index. */
  private static @NotNull List<String> dimNames(@NotNull Element element) {
    String name = childText(element, "name");
    String dim = childText(element, "dim");
    // No dim means one name exactly as written.
    if (dim == null) return List.of(name);
    int count = (int)number(dim, 1);
    List<String> indices = new ArrayList<>();
    String dimIndex = childText(element, "dimIndex");
    if (dimIndex != null && dimIndex.contains("-")) {
      String[] range = dimIndex.split("-");
      String first = range[0].trim();
      String last = range[1].trim();
      // A range is read as letters when it starts with a letter ("A-D" gives A, B, C, D) and as
      // decimal numbers otherwise ("0-3" gives 0 to 3).
      if (Character.isLetter(first.charAt(0))) {
        for (char c = first.charAt(0); c <= last.charAt(0); c++) indices.add(String.valueOf(c));
      }
      else {
        for (int i = Integer.parseInt(first); i <= Integer.parseInt(last); i++) indices.add(String.valueOf(i));
      }
    }
    else if (dimIndex != null) {
      // A comma list such as "TX,RX" gives its items in order.
      for (String index : dimIndex.split(",")) indices.add(index.trim());
    }
    else {
      for (int i = 0; i < count; i++) indices.add(String.valueOf(i));
    }
    List<String> names = new ArrayList<>();
    // Indices are cut to the dim count: name "CH%s", dim 3 and dimIndex "1-5" give CH1, CH2, CH3;
    // fewer indices than dim give fewer names.
    for (String index : indices.subList(0, Math.min(count, indices.size()))) {
      // "[%s]" is replaced first so that "R[%s]" with index 2 becomes "R2" and not "R[2]".
      names.add(name.replace("[%s]", index).replace("%s", index));
    }
    return names;
  }

  /** The register's bit fields, given as bitOffset/bitWidth, lsb/msb or bitRange "[msb:lsb]". */
  private static @NotNull List<Field> fields(@NotNull Element register) {
    Element fieldsElement = child(register, "fields");
    if (fieldsElement == null) return List.of();
    List<Field> result = new ArrayList<>();
    for (Element field : children(fieldsElement, "field")) {
      int lsb;
      int msb;
      String bitRange = childText(field, "bitRange");
      if (bitRange != null) {
        // "[7:4]" gives msb 7 and lsb 4.
        String[] bounds = bitRange.replace("[", "").replace("]", "").split(":");
        msb = Integer.parseInt(bounds[0].trim());
        lsb = Integer.parseInt(bounds[1].trim());
      }
      else if (childText(field, "lsb") != null) {
        lsb = (int)number(childText(field, "lsb"), 0);
        // A missing msb makes a one-bit field.
        msb = (int)number(childText(field, "msb"), lsb);
      }
      else {
        lsb = (int)number(childText(field, "bitOffset"), 0);
        // bitOffset 3 with bitWidth 2 gives bits 3..4; a missing width makes a one-bit field.
        msb = lsb + (int)number(childText(field, "bitWidth"), 1) - 1;
      }
      result.add(new Field(childText(field, "name"), childText(field, "description"), lsb, msb));
    }
    return result;
  }

  /** An SVD number: decimal, 0x hex or # binary; the default when absent. */
  static long number(@Nullable String text, long defaultValue) {
    if (text == null) return defaultValue;
    // Lower-casing lets "0X1F" parse as hex; "#101" gives 5. Text that is no number throws
    // NumberFormatException, which leaves parse and reaches loadSvdFile's catch.
    String value = text.trim().toLowerCase();
    if (value.startsWith("0x")) return Long.parseUnsignedLong(value.substring(2), 16);
    if (value.startsWith("#")) return Long.parseLong(value.substring(1), 2);
    return Long.parseLong(value);
  }

  private static @Nullable String firstNonNull(@Nullable String first, @Nullable String second) {
    return first != null ? first : second;
  }

  private static @NotNull List<Element> children(@NotNull Element parent, @Nullable String tag) {
    List<Element> result = new ArrayList<>();
    // Only direct children are walked, so a nested element of the same tag (such as a cluster's
    // registers) is not picked up here.
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element && (tag == null || element.getTagName().equals(tag))) result.add(element);
    }
    return result;
  }

  private static @Nullable Element child(@NotNull Element parent, @NotNull String tag) {
    List<Element> children = children(parent, tag);
    // The first matching child wins when a tag repeats.
    return children.isEmpty() ? null : children.get(0);
  }

  private static @Nullable String childText(@NotNull Element parent, @NotNull String tag) {
    Element child = child(parent, tag);
    // Runs of whitespace become one space, so a description spread over several lines reads as one
    // line.
    return child == null ? null : child.getTextContent().trim().replaceAll("\\s+", " ");
  }

  /** The tree of peripherals, registers and fields with their address and value columns. */
  private static final class SvdTreeTableModel extends DefaultTreeModel implements TreeTableModel {
    /**
     * getValueAt's column numbers follow this order.
     */
    private static final String[] COLUMNS = {"Name", "Address", "Value", "Access", "Description"};

    SvdTreeTableModel(DefaultMutableTreeNode root) {
      super(root);
    }

    @Override
    public int getColumnCount() {
      return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
      return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
      // Declaring column 0 as TreeTableModel makes the TreeTable draw the tree in that column.
      return column == 0 ? TreeTableModel.class : String.class;
    }

    @Override
    public Object getValueAt(Object node, int column) {
      Object value = ((DefaultMutableTreeNode)node).getUserObject();
      if (value instanceof Peripheral peripheral) {
        return switch (column) {
          case 0 -> peripheral.name;
          // Peripherals show only name, base address and description; value and access stay blank.
          case 1 -> "0x" + Long.toHexString(peripheral.baseAddress);
          case 4 -> peripheral.description;
          default -> "";
        };
      }
      if (value instanceof Register register) {
        Long registerValue = register.value;
        return switch (column) {
          case 0 -> register.name;
          case 1 -> "0x" + Long.toHexString(register.address);
          // Blank until a refresh has read the register.
          case 2 -> registerValue == null ? "" : "0x" + Long.toHexString(registerValue);
          case 3 -> register.access == null ? "" : register.access;
          default -> register.description;
        };
      }
      if (value instanceof Field field) {
        // A field has no value of its own; it is cut from the value now held by its parent
        // register's node.
        Long registerValue = ((Register)((DefaultMutableTreeNode)((DefaultMutableTreeNode)node).getParent()).getUserObject()).value;
        return switch (column) {
          case 0 -> field.name;
          // A one-bit field shows as "[3]", a wider one as "[7:4]".
          case 1 -> field.msb == field.lsb ? "[" + field.lsb + "]" : "[" + field.msb + ":" + field.lsb + "]";
          case 2 -> registerValue == null ? "" : "0x" + Long.toHexString(field.valueOf(registerValue));
          case 4 -> field.description;
          default -> "";
        };
      }
      // Any other node, such as the hidden root, shows its user object as text.
      return String.valueOf(value);
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
      return false;
    }

    /**
     * Nothing is stored, since isCellEditable rejects every cell.
     */
    @Override
    public void setValueAt(Object aValue, Object node, int column) {
    }

    /**
     * The model keeps no reference to the tree.
     */
    @Override
    public void setTree(javax.swing.JTree tree) {
    }
  }
}
