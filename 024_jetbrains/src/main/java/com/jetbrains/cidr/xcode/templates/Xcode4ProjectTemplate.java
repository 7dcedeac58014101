/*
 * Generates a new Xcode project on disk from a template described by nested property maps. A
 * template can name ancestor templates and be extended by other templates, and it finds them
 * through two lookup maps shared by every instance. populate creates the product directory and
 * collects definitions, macros, file nodes and extra components from the whole template chain. It
 * then writes each generated file by matching node keys against definition patterns, and lets each
 * extra component template fill its own subdirectory. Last, it creates the .xcodeproj directory,
 * builds the project model with configurations, targets, build phases, files and frameworks, and
 * writes project.pbxproj. The class also supplies icons, a description and the option list shown
 * to the user.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.PairProcessor;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.containers.HashMap;
import com.jetbrains.cidr.Icns;
import com.jetbrains.cidr.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.model.PBXBuildPhase;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.templates.XcodeProjectTemplate.OptionConsumer.Type;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.cidr.XcodeTemplateUtil.*;

/**
 * Each instance wraps one template's property map. The two maps passed to the constructor are
 * handed unchanged to every relative instantiated while walking the template chain, so any
 * template in the chain can be built on demand.
 */
class Xcode4ProjectTemplate extends XcodeProjectTemplate {
    /**
     * Keyed by template Identifier; each entry pairs the template's directory with its parsed
     * properties. processRecursively expects every id it visits to have an entry here.
     */
    private Map<String, Pair<File, Map<String, Object>>> myLookupMap;
    /**
     * Maps a template id to the ids of templates that extend it; processRecursively visits those
     * right after the template itself.
     */
    private Map<String, List<String>> myExtensionMap;

    Xcode4ProjectTemplate(@NotNull String path,
                          @NotNull Map<String, Object> props,
                          @NotNull Map<String, Pair<File, Map<String, Object>>> lookupMap,
                          @NotNull Map<String, List<String>> extensionMap,
                          @Nullable ApplePlatform platform) {
        // The name must be computed by a static helper because it is needed before the superclass
        // constructor runs.
        super(getTemplateName(path, props), path, props, platform);
        myLookupMap = lookupMap;
        myExtensionMap = extensionMap;
    }

    /**
     * Uses the "Name" property when present; otherwise it falls back to the last path element
     * without its extension, so a path ending in "Base.xctemplate" yields "Base".
     */
    private static String getTemplateName(String path, Map<String, Object> props) {
        if (props != null) {
            String name = (String)props.get("Name");
            if (name != null) {
                return name;
            }
        }
        return FileUtil.getNameWithoutExtension(new File(path).getName());
    }

    @Override
    public String toString() {
        // Shows the template's Identifier rather than its display name.
        return getId();
    }

    @Nullable
    protected Icns discoverIcon() throws FileNotFoundException {

        // One-element array so the anonymous processor can hand a result back to this method.
        final String[] path = new String[]{null};
        // The walk visits ancestors, then this template, then its extensions. The processor never
        // stops the walk and overwrites the path on every hit, so the last template in that order
        // that has a TemplateIcon.icns supplies the icon.
        processRecursively(getId(), new Processor<Xcode4ProjectTemplate>() {
            @Override
            public boolean process(Xcode4ProjectTemplate template) {
                File file = new File(template.getPath(), "TemplateIcon.icns");
                if (file.exists()) {
                    path[0] = file.getPath();
                }
                return false;
            }
        });
        // Returns null when no template in the chain has the icon file; reading an existing one
        // can still throw.
        return path[0] == null ? null : Icns.read(path[0]);
    }

    @Nullable
    private static Image readTiffImage(String path) {
        try {
            ImageInputStream stream = ImageIO.createImageInputStream(new File(path));
            try {

            // Readers are chosen by suffix, not by sniffing the file's content.
            Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix("TIFF");
            BufferedImage buff = null;
            while (readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                // Every reader is given the same stream object.
                reader.setInput(stream);

                // With allowSearch false a reader may report -1 images when counting would need a
                // scan, in which case this loop reads nothing from that reader.
                for (int i = 0; i < reader.getNumImages(false); i++) {
                    BufferedImage read = reader.read(i);
                    // Opaque images are skipped, so a file whose images are all opaque gives null
                    // even though it was read successfully.
                    if (read.getColorModel().getTransparency() != Transparency.OPAQUE) {
                        buff = read;
                        break;
                    }
                }
                }
                finally {
                    // Each reader is disposed even when reading throws, before the next reader is
                    // tried.
                    reader.dispose();
                }
                
                // Stop at the first reader that produced a non-opaque image; otherwise the next
                // reader gets a try.
                if (buff != null) {
                    break;
                }
            }
            return buff;
            }
            finally {
                // ImageIO.createImageInputStream returns null when no stream provider handles the
                // file, hence the check before closing.
                if (stream != null) {
                    stream.close();
                }
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Finds TemplateIcon.tiff with the same last-wins walk as the icns lookup. With big set the
     * image is returned at its own size; otherwise it is redrawn into a 16x16 ARGB image, which
     * keeps its transparency.
     */
    protected Icon discoverTiffIcon(boolean big) {
        final String[] path = new String[]{null};
        processRecursively(getId(), new Processor<Xcode4ProjectTemplate>() {
            @Override
            public boolean process(Xcode4ProjectTemplate template) {
                File file = new File(template.getPath(), "TemplateIcon.tiff");
                if (file.exists()) {
                    path[0] = file.getPath();
                }
                return false;
            }
        });
        if (path[0] != null) {
            Image buff = readTiffImage(path[0]);

            if (buff != null) {
                if (!big) {
                    BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D graphics = small.createGraphics();
                    // Bicubic interpolation smooths the downscale, for example from a 32x32 source
                    // to 16x16.
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    graphics.drawImage(buff, 0, 0, 16, 16, null);
                    graphics.dispose();
                    buff = small;
                }

                return new ImageIcon(buff);
            }
        }
        // Reached when no template has the file or no non-opaque image could be read from it.
        return null;
    }

    public String buildDescription() {
        // Returns null when the template has no "Description" property.
        return (String) getProps().get("Description");
    }

    /**
     * Visits the chain with reverse set and appends one entry per template to defs, holding the
     * template directory, its pattern keys and its merged definitions. applyContent searches defs
     * from the end backwards, so templates visited later override earlier ones. That means
     * extensions and this template override ancestors, and among this template's own ancestors the
     * ones listed first override those listed after them.
     */
    private void gatherEverything(@Nullable final Project project,
                                  @NotNull final File dst,
                                  final Map<String, Object> values,
                                  final Map<String, String> macros,
                                  final List<Map<String, Object>> defs,
                                  final Map<File, Node> nodes,
                                  final List<AdditionalComponent> components) {
        processRecursively(getId(), new Processor<Xcode4ProjectTemplate>() {
            @Override
            public boolean process(Xcode4ProjectTemplate template) {
                // A fresh map per template keeps each template's patterns apart, while values,
                // macros, components and nodes are shared and accumulate across the whole chain.
                HashMap<String, Object> map = new HashMap();
                defs.add(map);
                map.put("path", template.getPath());
                final List<String> patterns = new ArrayList<String>();
                final HashMap<String, Object> patternMap = new HashMap();
                map.put("patterns", patterns);
                map.put("map", patternMap);
                Map<String, Object> props = template.getProps();
                // Macros gathered from later templates overwrite same-named ones from earlier
                // templates, because all templates write into the one macros map.
                gatherEverythingFromProps(project, props, patterns, patternMap, values, macros, components, nodes, dst);
                return false;
            }
        }, true);
    }

    /**
     * Runs three separate passes over the template's active units: definitions and macros first,
     * then components, then nodes. The split matters because component names and node destinations
     * are macro-substituted, so they must see every macro this template defines, not only those
     * from units already seen.
     */
    private static void gatherEverythingFromProps(@Nullable final Project project,
                                                  Map<String, Object> props,
                                                  final List<String> patterns,
                                                  final HashMap<String, Object> patternMap,
                                                  final Map<String, Object> values,
                                                  final Map<String, String> macros,
                                                  final List<AdditionalComponent> components, final Map<File, Node> nodes,
                                                  final File dst) {
        // Top-level Definitions are added without the RequiredOptions check that forEveryUnit
        // applies to unit contents.
        Map<String, Object> defs = (Map<String, Object>) props.get("Definitions");
        if (defs != null) {
            // The pattern list may hold the same key more than once; for the map, a later putAll
            // replaces the earlier value for that key.
            patterns.addAll(defs.keySet());
            patternMap.putAll(defs);
        }
        
        forEveryUnit(props, values, new Processor<Map<String, Object>>() {
            @Override
            public boolean process(Map<String, Object> map) {
                Map<String, Object> defs = (Map<String, Object>) map.get("Definitions");
                if (defs != null) {
                    patterns.addAll(defs.keySet());
                    patternMap.putAll(defs);
                }

                Map<String, Object> _macros = (Map<String, Object>) map.get("Macros");
                if (_macros != null) {
                    for (String s1 : _macros.keySet()) {
                        // Macro names are wrapped in triple underscores, so a "Macros" key FOO
                        // becomes ___FOO___. Values are cast to String.
                        macros.put(String.format("___%s___", s1), (String) _macros.get(s1));
                    }
                }
                return false;
            }
        });
        
        forEveryUnit(props, values, new Processor<Map<String, Object>>() {
            @Override
            public boolean process(Map<String, Object> map) {
                List<Map<String, Object>> comps = (List<Map<String, Object>>) map.get("Components");
                if (comps != null) {
                    for (Map<String, Object> cprops : comps) {
                        AdditionalComponent c = new AdditionalComponent();
                        // Component names are substituted with macros only (no option values),
                        // using the macros collected in the first pass.
                        c.name = substituteMacros(project, (String)cprops.get("Name"), macros, null);
                        c.identifier = (String)cprops.get("Identifier");
                        c.dependents = (List<String>)cprops.get("Dependents");
                        c.productDependents = (List<String>)cprops.get("ProductDependents");
                        boolean found = false;
                        for (AdditionalComponent component : components) {
                            // A component whose Identifier is already in the list is skipped, so
                            // the first definition of a component wins.
                            if (component.identifier.equals(c.identifier)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            components.add(c);
                        }
                    }
                }
                
                return false;
            }
        });

        // Builds one node tree per destination file. The destination comes from the
        // macro-substituted node, but the tree stores the parts of the raw node string.
        withEveryNode(project, props, values, dst, macros, new PairProcessor<String, File>() {
            public boolean process(String node, File file) {
                // createNodeIfNeeded removes items from this list, so split must return a
                // modifiable list.
                List<String> parts = split(node);
                Node root = nodes.get(file);
                // nodes is a LinkedHashMap, so files keep the order in which their first node was
                // seen, and populateInner writes them in that order.
                if (root == null) {
                    root = new Node();
                    nodes.put(file, root);
                }
                createNodeIfNeeded(root, parts);
                return false;
            }
        });
    }

    /**
     * Writes the content for one node of a file's tree, then recurses into its children, and
     * returns what the matched definitions said about the file's group, source tree, path and
     * target indices. The node's key is the parent key plus ":" plus its own value; for example,
     * parent key "main.m" and child "imports" give "main.m:imports". A list of candidate keys is
     * then tried in order, and only the first candidate that some definition knows is applied.
     */
    @NotNull
    private static FileInfo applyContent(@Nullable final Project project,
                                         File file,
                                         String v,
                                         Node node,
                                         final List<Map<String, Object>> defs,
                                         final int indent,
                                         final Map<String, String> macros,
                                         final Map<String, Object> vars) {
        FileInfo info = new FileInfo();
        
        String value = v == null ? node.value : v + ":" + node.value;
        int subIndent = indent;
        // Clears the wildcard macro for each node, so a replacement chosen for an earlier node
        // cannot leak into this node's text. The map is the per-file copy made in populateInner.
        macros.put("___*___", null);
        
        List<Pair<String, String>> values = new ArrayList<Pair<String, String>>();
        List<String> list = split(value);
        
        // Candidate keys depend on the number of parts. Trace for "main.m:imports:foo": the
        // candidates are "main.m:imports:foo", "*:imports:foo", "*:*:foo" and "*:imports:*", all
        // carrying the substituted "foo" as the value of ___*___. Keys with more than five parts
        // get no candidates, so nothing is written for them, but their children are still
        // processed.
        switch (list.size()) {
            // A single part such as "main.m" tries the exact key, then "main.m:*"; neither
            // candidate sets the wildcard macro.
            case 1:
                values.add(Pair.create(value, null));
                values.add(Pair.create(String.format("%s:*", value), null));
                break;
            // Two parts such as "main.m:imports" try the exact key, then "*:imports", with no
            // wildcard replacement.
            case 2:
                values.add(Pair.create(value, null));
                values.add(Pair.create(String.format("*:%s", list.get(1)), null));
                break;
            case 3: {
                String replacement = substituteMacros(project, list.get(2), macros, vars);
                values.add(Pair.create(value, replacement));
                values.add(Pair.create(String.format("*:%s:%s", list.get(1), list.get(2)), replacement));
                values.add(Pair.create(String.format("*:*:%s", list.get(2)), replacement));
                values.add(Pair.create(String.format("*:%s:*", list.get(1)), replacement));
                break;
            }
            // Four parts: the last part, macro-substituted, becomes the wildcard replacement. The
            // final candidate keeps the first three parts and wildcards only the last one.
            case 4: {
                String replacement = substituteMacros(project, list.get(3), macros, vars);
                values.add(Pair.create(value, replacement));
                values.add(Pair.create(String.format("*:%s:%s:%s", list.get(1), list.get(2), list.get(3)), replacement));
                values.add(Pair.create(String.format("*:*:*:%s", list.get(3)), replacement));
                values.add(Pair.create(String.format("*:*:%s:%s", list.get(2), list.get(3)), replacement));
                values.add(Pair.create(String.format("*:%s:%s:*", list.get(1), list.get(2)), replacement));
                values.add(Pair.create(String.format("%s:%s:%s:*", list.get(0), list.get(1), list.get(2)), replacement));
                break;
            }
            // Five parts follow the same scheme; the fifth part is the wildcard replacement.
            case 5: {
                String replacement = substituteMacros(project, list.get(4), macros, vars);
                values.add(Pair.create(value, replacement));
                values.add(Pair.create(String.format("*:%s:%s:%s:%s", list.get(1), list.get(2), list.get(3), list.get(4)), replacement));
                values.add(Pair.create(String.format("*:*:*:*:%s", list.get(4)), replacement));
                values.add(Pair.create(String.format("*:*:*:%s:%s", list.get(3), list.get(4)), replacement));
                values.add(Pair.create(String.format("*:*:%s:%s:*", list.get(2), list.get(3)), replacement));
                values.add(Pair.create(String.format("*:%s:%s:%s:*", list.get(1), list.get(2), list.get(3)), replacement));
                break;
            }
        }

        boolean found = false;

        String afterward = null;

        matching_cycle:
        for (Pair<String, String> valuePair : values) {
            if (found) {
                break;
            }

            String v1 = valuePair.getFirst();
            // The wildcard macro is set before matching, so definition text can refer to the
            // current candidate's replacement.
            if (valuePair.getSecond() != null) {
                macros.put("___*___", valuePair.getSecond());
            }
            // Scans defs from the newest entry back, so the template that gatherEverything visited
            // last overrides the others for the same key.
            for (int i = defs.size() - 1; i >= 0; i--) {
                Map<String, Object> def = defs.get(i);
                List<String> patterns = (List<String>)def.get("patterns");
                if (patterns.contains(v1)) {
                    found = true;

                    // length() is 0 for a file that is missing or still empty, so the first
                    // fragment written to a file gets no leading newline.
                    boolean needsDelim = file.length() != 0;

                    Map<String, Object> map = (Map<String, Object>)def.get("map");
                    Object value_object = map.get(v1);
                    // A map-valued definition can name a source file to copy (Path), text to write
                    // now (Beginning) and text to write after the children (End). It can also set
                    // the file's group, path type and target indices, and the indentation used for
                    // the children.
                    if (value_object instanceof Map) {
                        Map<String, Object> action_map = (Map<String, Object>)(value_object);

                        // The file is only created or copied when it does not exist yet, so later
                        // nodes of the same file append to it instead of copying again.
                        if (!file.exists()) {
                            String from = (String)action_map.get("Path");
                            // Looks for Path in every template directory, newest first, and uses
                            // the first one that can be read. An IOException moves on to the next
                            // directory; if none succeeds, the file is not created by this step.
                            if (from != null) {
                                //find the file
                                for (int j = defs.size() - 1; j >= 0; j--) {
                                    Map<String, Object> defMap = defs.get(j);
                                    File src = new File((String)defMap.get("path"), from);
                                    try {
                                        // Text files are read as UTF-8, macro-substituted and
                                        // written back as UTF-8; anything else goes through
                                        // copyRecursively, which also gets the macros and values.
                                        if (isTextFile(src.getName())) {
                                            byte[] bytes = FileUtil.loadFileBytes(src);
                                            String s = new String(bytes, "UTF-8");
                                            String convert = substituteMacros(project, s, macros, vars);
                                            FileUtil.writeToFile(file, convert.getBytes("UTF-8"));
                                        }
                                        else {
                                            copyRecursively(project, src, file, macros, vars);
                                        }
                                        break;
                                    }
                                    catch (IOException e) {
                                        //we'll check the next directory
                                    }
                                }
                            }
                            else {
                                createFile(file);
                            }
                        }
                        String beginning = (String)action_map.get("Beginning");
                        if (beginning != null) {
                            String convertedToConcat =
                                    substituteMacros(project, beginning, macros, vars);
                            if (convertedToConcat != null) {
                                // Appended at the current node's indent; the newline prefix
                                // depends on whether the file had content before this node.
                                appendToFile(file, ((needsDelim ? "\n" : "") + convertedToConcat), indent);
                            }
                        }

                        // Group, PathType, Path and TargetIndices only overwrite the result when
                        // the definition has them.
                        String group = (String)action_map.get("Group");
                        if (group != null) {
                            info.group = group;
                        }

                        String sourceTree = (String)action_map.get("PathType");
                        if (sourceTree != null) {
                            info.sourceTree = sourceTree;
                        }

                        String path = (String)action_map.get("Path");
                        if (path != null) {
                            info.path = path;
                        }

                        // Kept as the raw list from the definition; generateProjectData reads each
                        // element as a Number.
                        List targetIndices = (List)action_map.get("TargetIndices");
                        if (targetIndices != null) {
                            info.targetIndices = targetIndices;
                        }

                        // Saved here and written only after all children, so the End text follows
                        // everything the children append.
                        afterward = (String)action_map.get("End");
                        
                        Object sIndent = action_map.get("Indent");
                        if (sIndent != null) {
                            // Indent arrives as a Long and changes the indent passed to the
                            // children only; this node's own Beginning and End use the incoming
                            // indent.
                            subIndent = ((Long)sIndent).intValue();
                        }
                    }
                    else if (value_object instanceof String) {
                        if (!file.exists()) {
                            createFile(file);
                        }

                        String convertedToConcat =
                                substituteMacros(project, (String)value_object, macros, vars);
                        if (convertedToConcat != null) {
                            appendToFile(file, ((needsDelim ? "\n" : "") + convertedToConcat), indent);
                        }
                    }

                    // The first matching definition ends both loops, so later candidates and older
                    // templates are never consulted.
                    break matching_cycle;
                }
            }
        }

        // Children use this node's full key as their prefix. A child's group, source tree or path
        // replaces the current value, so the last child that sets one wins; children's target
        // indices are not carried up.
        for (Node n : node.children) {
            FileInfo fi = applyContent(project, file, value, n, defs, subIndent, macros, vars);
            if (fi.group != null) {
                info.group = fi.group;
            }
            if (fi.sourceTree != null) {
                info.sourceTree = fi.sourceTree;
            }
            if (fi.path != null) {
                info.path = fi.path;
            }
        }

        // Unlike Beginning, the End text always gets a leading newline.
        if (afterward != null) {
            String convertedToConcat =
                    substituteMacros(project, afterward, macros, vars);
            if (convertedToConcat != null) {
                appendToFile(file, "\n" + convertedToConcat, indent);
            }
        }

        info.file = file;

        return info;
    }

    /**
     * Adds one path of parts to the tree and consumes the list as it goes. The root starts with a
     * null value, so the first part of the first node becomes the root's own value. A part equal
     * to the current node's value reuses that node; otherwise a child with that value is found or
     * created. Trace: adding "main.m:imports" and then "main.m:body" gives root "main.m" with
     * children "imports" and "body".
     */
    private static void createNodeIfNeeded(@NotNull Node node, List<String> components) {
        if (components.size() > 0) {
            String s = components.remove(0);
            Node r = null;
            if (node.value != null && !node.value.equals(s)) {
                for (Node n : node.children) {
                    if (n.value.equals(s)) {
                        r = n;
                        break;
                    }
                }
                if (r == null) {
                    r = new Node();
                    node.children.add(r);
                }
            }
            else {
                r = node;
            }
            r.value = s;
            createNodeIfNeeded(r, components);
        }
    }

    /**
     * Generated files go into a subdirectory named after the last element of productPath, for
     * example /work/Foo/Foo, while the .xcodeproj goes into productPath itself. Returns the path
     * of the .xcodeproj directory, or null when it was not created.
     */
    public String populate(@NotNull Map<String, Object> values, @Nullable final Project project) {
        String location = (String)values.get("productPath");
        File finalDir = new File(location, new File(location).getName());
        // If the IDE's virtual file system already knows the directory, it is refreshed
        // synchronously and recursively.
        VirtualFile vfsFile = LocalFileSystem.getInstance().findFileByPath(finalDir.getPath());
        if (vfsFile != null) {
            vfsFile.refresh(false, true);
        }
        if (!finalDir.exists() && !finalDir.mkdirs()) {
            throw new TemplateIOException("Unable to create directory: " + location);
        }

        final List<AdditionalComponent> components = new ArrayList<AdditionalComponent>();

        // The macro set starts from the product name and the platform's version info;
        // populateInner then adds UUID and file-specific macros on top.
        Map<String, String> macros = fillProjectMacros((String)values.get("productName"), null, (String)values.get("productName"));

        addPlatformVersionInfo(getPlatform(), macros);

        // populateInner also fills the components list as a side effect.
        Collection<FileInfo> fileList = populateInner(project, finalDir, values, macros, components);
        
        // Each component is populated after the main files and before project generation, because
        // component generateProjectData relies on the template and files that populateComponent
        // stores.
        for (AdditionalComponent component : components) {
            component.populateComponent(project, location, values, myLookupMap, myExtensionMap, (String)values.get("productName"), getPlatform());
        }

        File projectDir = populateXcodeProject(project, location, fileList, components, values, macros);
        return projectDir == null ? null : projectDir.getPath();
    }

    @Nullable
    private File populateXcodeProject(@Nullable final Project project,
                                      String location,
                                      Collection<FileInfo> values,
                                      List<AdditionalComponent> additionalComponents,
                                      Map<String, Object> templateValues,
                                      Map<String, String> macros) {
        File dir = new File(location);
        if (dir.exists()) {
            File projectFile = new File(dir, dir.getName() + ".xcodeproj");
            if (projectFile.mkdir()) {
                File file = new File(projectFile, "project.pbxproj");
                try {
                    if (file.createNewFile()) {
                        // Moves the empty file's modification time back five seconds before the
                        // virtual file system picks it up.
                        file.setLastModified(file.lastModified() - 5000);
                        LocalFileSystem fs = LocalFileSystem.getInstance();
                        VirtualFile vfile = fs.refreshAndFindFileByIoFile(file);
                        LOG.assertTrue(vfile != null);

                        VirtualFile virtualFile = fs.refreshAndFindFileByIoFile(dir);
                        LOG.assertTrue(virtualFile != null);
                        
                        // The project model is created against the IDE's default project; the
                        // project parameter is only passed on for macro substitution.
                        PBXProjectFile project_file = PBXProjectFileManipulator.createNewProject(ProjectManager.getInstance().getDefaultProject(), virtualFile, vfile);
                        PBXProjectFileManipulator drive = project_file.getManipulator();
                        
                        // root is true here, so project-level configurations are added once, by
                        // the main template; components call this with root false.
                        generateProjectData(project, drive, values, templateValues, macros, virtualFile, null, null, true);
                        
                        for(AdditionalComponent component : additionalComponents) {
                            // Components add their targets and files to the same manipulator after
                            // the main template has added its own.
                            component.generateProjectData(project, virtualFile, templateValues, drive);
                        }
                        
                        // The whole project text is built and written once, after the main
                        // template and all components have contributed.
                        FileUtil.writeToFile(file, project_file.buildFileText().getBytes("UTF-8"));
                    }
                    return projectFile;
                }
                catch (IOException e) {
                    throw new TemplateIOException(e);
                }
            }
        }
        return null;
    }

    /**
     * With root set, it first merges the project-level configurations from every template and adds
     * them. It then merges target definitions by name across the chain, creates the targets, and
     * adds every generated file to a group and to its targets. Finally it links dependents to the
     * first target created here.
     */
    protected void generateProjectData(@Nullable final Project project,
                                       PBXProjectFileManipulator drive, Collection<FileInfo> fileInfos,
                                       final Map<String, Object> values,
                                       final Map<String, String> macros, VirtualFile projectDir,
                                       List<String> dependants, final List<String> productDependents, final boolean root) {
        if (root) {
            //processConfigurations
            final Map<String, Map<String, Object>> allConfigurations = new HashMap();
            
            // Configurations with the same name are merged across templates. After each Project
            // section is merged, its SharedSettings and SDK are applied to every configuration
            // known so far, so they override same-named keys from Configurations; for example,
            // Debug {A=1} with SharedSettings {A=2} ends with A=2.
            final Processor<Map<String, Object>> rootProcessor = new Processor<Map<String, Object>>() {
                @Override
                public boolean process(Map<String, Object> props) {
                    Map<String, Object> project = (Map<String, Object>) props.get("Project");
                    if (project != null) {
                        String sdk = (String)project.get("SDK");
                        Map<String, Object> sharedSettings = (Map<String, Object>) project.get("SharedSettings");
                        Map<String, Map<String, Object>> configs = (Map<String, Map<String, Object>>) project.get("Configurations");
                        if (configs != null) {
                            for (String name : configs.keySet()) {
                                Map<String, Object> map = allConfigurations.get(name);
                                if (map == null) {
                                    map = new HashMap();
                                    allConfigurations.put(name, map);
                                }
                                map.putAll(configs.get(name));
                            }
                        }

                        for (String name : allConfigurations.keySet()) {
                            Map<String, Object> map = allConfigurations.get(name);
                            if (sharedSettings != null) {
                                map.putAll(sharedSettings);
                            }
                            if (sdk != null) {
                                map.put("SDKROOT", sdk);
                            }
                        }
                    }
                    return false;
                }
            };
            // For each template, active units are processed before the template's own top-level
            // properties, so top-level Project settings are merged last.
            processRecursively(getId(), new Processor<Xcode4ProjectTemplate>() {
                @Override
                public boolean process(Xcode4ProjectTemplate template) {
                    Map<String, Object> props = template.getProps();
                    forEveryUnit(props, values, rootProcessor);
                    rootProcessor.process(props);
                    return false;
                }
            });

            // Configurations are added in the map's iteration order, each after its string values
            // have been macro-substituted.
            for (String configurationName : allConfigurations.keySet()) {
                Map<String, Object> map = allConfigurations.get(configurationName);
                processConfigurationProperties(project, map, values, macros);

                drive.addConfiguration(configurationName, map, null);
            }
        }

        // Targets keep the order in which their names were first seen. This order decides the PBX
        // target indices used by TargetIndices, and which target is treated as the main one.
        final ArrayList<Target> targets = new ArrayList<Target>();
        
        final Processor<Map<String, Object>> targetProcessor = new Processor<Map<String, Object>>() {
            @Override
            public boolean process(Map<String, Object> props) {
                List<Map<String, Object>> definitions = (List<Map<String, Object>>)props.get("Targets");
                if (definitions != null) {
                    for (Map<String, Object> definition : definitions) {
                        // A definition without a Name refers to the single target created earlier;
                        // the assertion expects exactly one at this point.
                        String name = (String)definition.get("Name");
                        if (name != null) {
                            name = substituteMacros(project, name, macros, null);
                        }
                        else {
                            LOG.assertTrue(targets.size() == 1);
                            name = targets.get(0).name;
                        }

                        // Definitions with the same substituted name, from any template or unit,
                        // are merged into one Target.
                        Target t = getOrCreateTarget(name, targets);
                        String productType = (String)definition.get("ProductType");
                        if (productType != null) {
                            t.productType = productType;
                        }

                        Map<String, Object> sharedSettings = (Map<String, Object>) definition.get("SharedSettings");
                        if (sharedSettings != null) {
                            String wrapper_extension = (String)sharedSettings.get("WRAPPER_EXTENSION");
                            if (wrapper_extension != null) {
                                t.wrapperExtension = wrapper_extension;
                            }
                            String library_style = (String)sharedSettings.get("LIBRARY_STYLE");
                            if (library_style != null) {
                                t.libraryStyle = library_style;
                            }
                        }

                        // Named configuration maps are created on first access by the FactoryMap,
                        // and the definition's SharedSettings are applied after each one,
                        // overriding it. Without Configurations, the SharedSettings are applied
                        // only to configurations the target already has.
                        Map<String, Map<String, Object>> configurations = (Map<String, Map<String, Object>>)definition.get("Configurations");
                        if (configurations != null) {
                            for (String name1 : configurations.keySet()) {
                                Map<String, Object> map = t.configurations.get(name1);
                                map.putAll(configurations.get(name1));
                                if (sharedSettings != null) {
                                    map.putAll(sharedSettings);
                                }
                            }
                        } else if (sharedSettings != null) {
                            for (String name1 : t.configurations.keySet()) {
                                t.configurations.get(name1).putAll(sharedSettings);
                            }
                        }

                        List<Map<String, Object>> buildPhases = (List<Map<String, Object>>)definition.get("BuildPhases");
                        if (buildPhases != null) {
                            for (Map<String, Object> bPhase : buildPhases) {
                                // Phases are keyed by Class, so phases with the same Class from
                                // several definitions merge into one map.
                                String className = (String)bPhase.get("Class");
                                Map<String, Object> clazz = t.buildPhases.get(className);

                                for (String s11 : bPhase.keySet()) {
                                    if ("Class".equals(s11)) continue;
                                    Object v = bPhase.get(s11);
                                    if (v instanceof String) {
                                        String s1 = (String)v;
                                        // "YES" and "NO" become "1" and "0", and keys are
                                        // decapitalized, so RunOnlyForDeploymentPostprocessing=YES
                                        // is stored as runOnlyForDeploymentPostprocessing=1.
                                        if ("YES".equals(s1)) {
                                            v = "1";
                                        }
                                        else if ("NO".equals(s1)) {
                                            v = "0";
                                        }
                                    }
                                    clazz.put(StringUtil.decapitalize(s11), v);
                                }
                                // Every phase definition resets its file list to empty and sets a
                                // fixed buildActionMask; files are attached later by
                                // drive.addFile.
                                clazz.put("files", new ArrayList<String>());
                                clazz.put("buildActionMask", "2147483647");
                            }
                        }

                        // Dependencies are numbers, stored as Longs, and populateTargets passes
                        // them on as target numbers.
                        List<Long> dependencies = (List<Long>)definition.get("Dependencies");
                        if (dependencies != null) {
                            t.dependencies.addAll(dependencies);
                        }

                        List<String> frameworks = (List<String>)definition.get("Frameworks");
                        if (frameworks != null) {
                            t.frameworks.addAll(frameworks);
                        }

                        List<String> otherFrameworks = (List<String>)definition.get("OtherFrameworks");
                        if (otherFrameworks != null) {
                            t.otherFrameworks.addAll(otherFrameworks);
                        }
                    }
                }
                return false;
            }
        };

        processRecursively(getId(), new Processor<Xcode4ProjectTemplate>() {
            @Override
            public boolean process(Xcode4ProjectTemplate template) {
                Map<String, Object> props = template.getProps();
                forEveryUnit(props, values, targetProcessor);
                targetProcessor.process(props);
                return false;
            }
        });
        
        // The returned list is in the same order as targets, so position i is the i-th target
        // created by this call.
        List<PBXTarget> pbxTargets = populateTargets(project, targets, drive, values, macros, getPlatform());

        for (FileInfo fi : fileInfos) {
            // The file first goes into the group for its top-level directory under the project
            // directory; a Group from its definition creates a nested group inside that.
            PBXGroup group = createGroupIfNeeded(drive, projectDir, fi.file);

            if (fi.group != null) {
                group = drive.addGroup("<group>", fi.group, null, group);
            }

            String path = fi.file.getPath();
            String sourceTree = null;
            
            // DeveloperDir is the only supported path type. It switches the entry to the
            // definition's Path relative to DEVELOPER_DIR instead of the generated file's
            // location; any other path type throws.
            if (fi.sourceTree != null) {
                if ("DeveloperDir".equals(fi.sourceTree)) {
                    sourceTree = "DEVELOPER_DIR";
                    path = fi.path;
                }
                else {
                    throw new IllegalArgumentException("Unknown sourceTree: " + fi.sourceTree);
                }
            }

            List<PBXTarget> targets1;
            
            // Indices select targets by position among this call's targets; out-of-range indices
            // are skipped, so [0, 2] with two targets adds the file only to the first one.
            if (fi.targetIndices != null) {
                targets1 = new SmartList<PBXTarget>();
                for (Object eachObj : (List<?>)fi.targetIndices) {
                    int each = ((Number)eachObj).intValue();
                    if (each < pbxTargets.size()) {
                        targets1.add(pbxTargets.get(each));
                    } 
                }
            }
            else {
                // Without TargetIndices the file is added to every target created by this call.
                targets1 = pbxTargets;
            }

            // The build phase type is chosen from the file path, for example by its extension.
            PBXBuildPhase.PhaseType type = PBXProjectFileManipulator.getSuitableBuildPhaseType(path);
            
            drive.addFile(path, targets1.toArray(new PBXTarget[targets1.size()]), group, sourceTree, type, false);
        }

        // The first target created here is the main one. Each dependent string is parsed as an
        // integer and linked to that target by name; root calls pass null for dependants and
        // productDependents.
        PBXTarget mainTarget = ContainerUtil.getFirstItem(pbxTargets);
        if (mainTarget != null) {
            if (dependants != null) {
                for (String d : dependants) {
                    drive.addTargetDependencyByNumber(Integer.parseInt(d), mainTarget.getName());
                }
            }
            if (productDependents != null) {
                for (String d : productDependents) {
                    drive.addProductDependencyByNumber(Integer.parseInt(d), mainTarget.getName());
                }
            }
        }
    }

    /**
     * Linear lookup by name; a new target is appended, so creation order is preserved.
     */
    private static Target getOrCreateTarget(@NotNull String name, @NotNull List<Target> targetList) {
        for (Target target : targetList) {
            if (name.equals(target.name)) {
                return target;
            }
        }
        Target target = new Target(name);
        targetList.add(target);
        return target;
    }

    /**
     * Walks up from the file until it reaches the project directory's path and takes the name of
     * the entry directly below it. For example, with project /w/Foo, the file /w/Foo/Foo/main.m
     * gives "Foo", and /w/Foo/main.m gives "main.m". The file must lie under the project directory
     * with the same path spelling, or the walk runs past the root.
     */
    private static PBXGroup createGroupIfNeeded(PBXProjectFileManipulator manipulator,
                                                VirtualFile virtualFile,
                                                File file) {
        String name = file.getParentFile().getName();
        File cur = file;
        while (!virtualFile.getPath().equals(cur.getPath())) {
            name = cur.getName();
            cur = cur.getParentFile();
        }
        return manipulator.addGroup("<group>", null, name);
    }

    /**
     * For each merged Target, in order, it adds a native target and then its macro-substituted
     * configurations, build phases, SDK frameworks, other frameworks and target dependencies. The
     * result list matches the order of targetList.
     */
    private static List<PBXTarget> populateTargets(@Nullable Project project,
                                                   List<Target> targetList,
                                                   PBXProjectFileManipulator drive,
                                                   Map<String, Object> values,
                                                   Map<String, String> macros, ApplePlatform platform) {
        List<PBXTarget> result = new ArrayList<PBXTarget>();
        for (Target target : targetList) {
            PBXTarget t = drive.addTarget(PBXTarget.Type.NATIVE, target.name, target.productType, target.wrapperExtension, target.libraryStyle, platform);
            result.add(t);

            for (String configuration : target.configurations.keySet()) {
                Map<String, Object> props = target.configurations.get(configuration);
                processConfigurationProperties(project, props, values, macros);
                drive.addConfiguration(configuration, props, target.name);
            }

            for (String buildPhase : target.buildPhases.keySet()) {
                Map<String, Object> map = target.buildPhases.get(buildPhase);
                // Keys were already decapitalized when the phase was merged; decapitalizing them
                // again leaves keys that start in lower case unchanged.
                Map<String, Object> m = new HashMap();
                for (String s : map.keySet()) {
                    m.put(StringUtil.decapitalize(s), map.get(s));
                }
                drive.addBuildPhase(PBXBuildPhase.Type.fromName(buildPhase), m, target.name);
            }

            // Duplicates are removed in place, because merging definitions can list the same
            // framework more than once.
            ContainerUtil.removeDuplicates(target.frameworks);
            for (String framework : target.frameworks) {
                drive.addFrameworkFromSdkRoot(framework, target.name);
            }

            ContainerUtil.removeDuplicates(target.otherFrameworks);
            for (String framework : target.otherFrameworks) {
                drive.addOtherFramework(framework);
            }

            // Each dependency number is passed with this target's name to link the two targets.
            ContainerUtil.removeDuplicates(target.dependencies);
            for (Long dependency : target.dependencies) {
                drive.addTargetDependencyByTargetNumber(target.name, dependency.intValue());
            }
        }
        return result;
    }

    /**
     * Updates the map in place. Only String values are macro-substituted. For three flag keys, a
     * result with a space after its first character is split on spaces into a list, so "-ObjC -lz"
     * becomes ["-ObjC", "-lz"]. Replacing values of existing keys does not change the key set
     * being iterated.
     */
    private static void processConfigurationProperties(@Nullable Project project,
                                                       Map<String, Object> props,
                                                       Map<String, Object> values,
                                                       Map<String, String> macros) {
        for (String key : props.keySet()) {
            Object v = props.get(key);
            if (v instanceof String) {
                v = substituteMacros(project, (String)v, macros, values);
                if (("OTHER_LDFLAGS".equals(key) || "FRAMEWORK_SEARCH_PATHS".equals(key) || "GCC_PREPROCESSOR_DEFINITIONS".equals(key)) 
                        && ((String)v).indexOf(' ') > 0) {
                    v = StringUtil.split((String)v, " ");
                }
                props.put(key, v);
            }
        }
    }

    /**
     * One tree per generated file: the root holds the file part of the node key, and each child
     * holds one further part.
     */
    private static class Node {
        public List<Node> children = new ArrayList<Node>();
        public String value;

        public String toString() {
            return value;
        }
    }

    /**
     * Result of applyContent for one file. targetIndices holds the raw list from the definition,
     * whose elements are read as Number.
     */
    private static class FileInfo {
        public String sourceTree;
        public String group;
        public File file;
        public String path;
        public List<Integer> targetIndices;

        public String toString() {
            return file + "(" + group + ")";
        }
    }
    
    /**
     * Gathers everything from the chain and creates one UUID macro shared by all files written in
     * this call. It then writes each file with its own copy of the macros plus file-name macros.
     * For AppDelegate.m, FILENAME is "AppDelegate.m" and FILEBASENAME is "AppDelegate".
     */
    private Collection<FileInfo> populateInner(@Nullable Project project, File finalDir,
                                               Map<String, Object> values,
                                               Map<String, String> macros, List<AdditionalComponent> components) {
        final ArrayList<Map<String, Object>> defs = new ArrayList<Map<String, Object>>();
        final Map<File, Node> nodes = new LinkedHashMap<File, Node>();
        gatherEverything(project, finalDir, values, macros, defs, nodes, components);

        putMacro("UUID", generateUuid(), macros);

        List<FileInfo> result = new ArrayList<FileInfo>();

        for (File f : nodes.keySet()) {
            // A per-file copy keeps the file-name macros and the wildcard macro that applyContent
            // sets from leaking into other files.
            Map<String, String> fileMacros = new HashMap(macros);
            putMacro("FILENAME", f.getName(), fileMacros);
            putMacro("FILEBASENAMEASIDENTIFIER", escape(FileUtil.getNameWithoutExtension(f), '_', true), fileMacros);
            putMacro("FILEBASENAME", (FileUtil.getNameWithoutExtension(f)), fileMacros);
            result.add(applyContent(project, f, null, nodes.get(f), defs, 0, fileMacros, values));
        }
        
        return result;
    }

    /**
     * Top-level Nodes are always processed; Nodes inside units only when forEveryUnit finds those
     * units active.
     */
    private static void withEveryNode(@Nullable final Project project, @NotNull Map<String, Object> props, @NotNull final Map<String, Object> values,
                                      @NotNull final File dst, @NotNull final Map<String, String> macros,
                                      @NotNull final PairProcessor<String, File> processor) {
        List<String> nodes = (List<String>)props.get("Nodes");
        processNodes(project, dst, macros, values, processor, nodes);
        
        forEveryUnit(props, values, new Processor<Map<String, Object>>() {
            @Override
            public boolean process(Map<String, Object> map) {
                List<String> nodes = (List<String>)map.get("Nodes");
                processNodes(project, dst, macros, values, processor, nodes);
                return false;
            }
        });
    }

    /**
     * The template-level RequiredOptions gate every unit: if any option's chosen value differs
     * from the required one (compared as strings), no unit is processed. Every required option
     * must have a value in values. For each option that has Units, the unit is picked by the
     * chosen value's string, or "" when unset; for example, a checkbox value Boolean.TRUE selects
     * the key "true".
     */
    private static void forEveryUnit(@NotNull Map<String, Object> props, @NotNull Map<String, Object> values, @NotNull Processor<Map<String, Object>> fun) {
        Map<String, Object> requiredOptions = (Map<String, Object>) props.get("RequiredOptions");
        if (requiredOptions != null) {
            for (String s : requiredOptions.keySet()) {
                Object o = values.get(s);
                if (!requiredOptions.get(s).toString().equals(o.toString())) {
                    return;
                }
            }
        }

        List<Map<String, Object>> options = (List<Map<String, Object>>)props.get("Options");
        if (options != null) {
            for (Map<String, Object> option : options) {
                Map<String, Object> units = (Map<String, Object>)option.get("Units");
                if (units == null) {
                    continue;
                }
                Object value_object = values.get(option.get("Identifier"));
                String value = value_object == null ? "" : value_object.toString();
                
                Object unitObj = units.get(value);
                // A unit may be a single map or a list of maps; list elements that are not maps
                // are ignored.
                if (unitObj instanceof Map) {
                    doWithUnit((Map<String, Object>)unitObj, values, fun);
                }
                else if (unitObj instanceof List) {
                    List<Map<String, Object>> unit = (List<Map<String, Object>>)unitObj;
                    for (Object o : unit) {
                        if (o instanceof Map) {
                            doWithUnit((Map<String, Object>)o, values, fun);
                        }
                    }
                }
            }
        }
    }

    /**
     * A unit runs only when each of its own RequiredOptions equals the string form of the chosen
     * value; the option must be present in values.
     */
    private static void doWithUnit(Map<String, Object> map, Map<String, Object> values, Processor<Map<String, Object>> fun) {
        Map<String, String> requiredOptions = (Map<String, String>)map.get("RequiredOptions");
        if (requiredOptions != null) {
            for (String name : requiredOptions.keySet()) {
                if (!requiredOptions.get(name).equals(values.get(name).toString())) {
                    return;
                }
            }
        }
        fun.process(map);
    }

    /**
     * The destination file is the part of the substituted node before its first ':', so
     * "main.m:imports" maps to dst/main.m. The processor still receives the unsubstituted node.
     */
    private static void processNodes(@Nullable Project project,
                                     File dst, Map<String, String> macros, Map<String, Object> vars, PairProcessor<String, File> processor, List<String> nodes) {
        if (nodes != null) {
            for (String node : nodes) {
                String s = substituteMacros(project, node, macros, vars);
                int index = s.indexOf(':');
                File destFile = new File(dst, index == -1 ? s : s.substring(0, index));
                processor.process(node, destFile);
            }
        }
    }

    /**
     * Visits in this order: the ancestors listed in Ancestors, then the template itself, then its
     * extensions. reverse only flips the order of this template's own ancestor list and is passed
     * on to extensions; ancestors themselves are walked with the forward overload. The processor's
     * return value is ignored, so every visit runs.
     */
    private void processRecursively(@NotNull String id, @NotNull Processor<Xcode4ProjectTemplate> processor, boolean reverse) {
        Pair<File, Map<String, Object>> data = myLookupMap.get(id);

        Map<String, Object> props = data.getSecond();
        Object ancestors = props.get("Ancestors");
        if (ancestors instanceof List) {
            List<String> ids = (List<String>)ancestors;
            if (reverse) {
                for (int i = ids.size() - 1; i >= 0; i--) {
                    String ancestorId = ids.get(i);
                    processRecursively(ancestorId, processor);
                }
            }
            else {
                for (String s : ids) {
                    processRecursively(s, processor);
                }
            }
        }

        Xcode4ProjectTemplate template;
        // The template's own id reuses this instance; any other id gets a fresh instance built
        // from the lookup data on every visit.
        if (getId().equals(id)) {
            template = this;
        }
        else {
            template = new Xcode4ProjectTemplate(data.getFirst().getPath(), props, myLookupMap, myExtensionMap, getPlatform());
        }

        processor.process(template);

        // Extensions are looked up by the visited template's id, so extensions of ancestors are
        // visited too.
        List<String> extensions = myExtensionMap.get(template.getId());
        if (extensions != null) {
            for (String s1 : extensions) {
                processRecursively(s1, processor, reverse);
            }
        }
    }
    
    /**
     * Forward-order walk, used for everything except gathering definitions.
     */
    private void processRecursively(@NotNull String id, @NotNull Processor<Xcode4ProjectTemplate> processor) {
        processRecursively(id, processor, false);
    }

    @NotNull
    private String getId() {
        // The Identifier property is the key into both lookup maps and must be present.
        return (String) getProps().get("Identifier");
    }

    /**
     * Collects the options of every template in the chain, keyed by Identifier. A later template
     * that redefines an option replaces its data, but the LinkedHashMap keeps the position where
     * the option first appeared, and the consumer is called in that order.
     */
    public void iterateOptions(@NotNull final OptionConsumer consumer) {
        final Map<String, Object[]> optionIdsToOptionDialogs = new LinkedHashMap<String, Object[]>();
        processRecursively(getId(), new Processor<Xcode4ProjectTemplate>() {
            @Override
            public boolean process(Xcode4ProjectTemplate template) {
                Map<String, Object> props = template.getProps();
                List options = (List)props.get("Options");
                if (options != null) {
                    for (Object o : options) {
                        if (o instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>)o;
                            try {
                                String typeStr = (String)map.get("Type");
                                if (typeStr == null) {
                                    continue;
                                }
                                // The type is the upper-cased Type string; an unknown type throws
                                // IllegalArgumentException, which the catch below logs before
                                // skipping the option.
                                Type type = Type.valueOf(typeStr.toUpperCase());
                                String stringDefault = (String)map.get("Default");
                                Object theDefault = stringDefault;
                                if (stringDefault != null) {
                                    // Only checkbox defaults are turned into Boolean; every other
                                    // default stays a String.
                                    switch(type) {
                                        case CHECKBOX:
                                            theDefault = Boolean.valueOf(stringDefault);
                                            break;
                                    }
                                }
                                List<String> requiredOptionIdentifiers = null;
                                Map<String, Object> unitRequiredOptions = (Map<String, Object>) map.get("RequiredOptions");
                                if (unitRequiredOptions != null) {
                                    // The option's own RequiredOptions take precedence; the
                                    // template's RequiredOptions are used only when the option has
                                    // none. Either way, just the option identifiers are copied
                                    // into a list.
                                    requiredOptionIdentifiers = 
                                            ContainerUtil.map(unitRequiredOptions.keySet(), new Function<String, String>() {
                                                @Override
                                                public String fun(String s) {
                                                    return s;
                                                }
                                            });
                                }
                                else {
                                    Map<String, Object> templateRequiredOptions = (Map<String, Object>)props.get("RequiredOptions");
                                    if (templateRequiredOptions != null) {
                                        requiredOptionIdentifiers = 
                                                ContainerUtil.map(templateRequiredOptions.keySet(), new Function<String, String>() {
                                                    @Override
                                                    public String fun(String s) {
                                                        return s;
                                                    }
                                                });
                                    }
                                }

                                Object value = null;
                                // The choices of a popup are the keys of its Units map, so a popup
                                // option must define Units.
                                if (type == Type.POPUP) {
                                    Map<String, Object> units = (Map<String, Object>)map.get("Units");
                                    value = new ArrayList<String>(units.keySet());
                                }

                                // Each flag is true only when the property is the Boolean.TRUE
                                // instance; an absent value or any other type gives false.
                                boolean notPersisted = Boolean.TRUE == map.get("NotPersisted");
                                boolean required = Boolean.TRUE == map.get("Required");
                                // The array positions match the argument order of consumer.consume
                                // below.
                                optionIdsToOptionDialogs.put(
                                        (String)map.get("Identifier"),
                                        new Object[]{
                                                type, (String)map.get("Name"), value, theDefault, 
                                                requiredOptionIdentifiers, (String) map.get("EmptyReplacement"), required, notPersisted,
                                                (String)map.get("Description")
                                        }
                                );
                            }
                            catch (IllegalArgumentException e) {
                                LOG.info(String.format("Unknown option type: %s", ((String)map.get("Type")).toUpperCase()));
                            }
                        }
                    }
                }
                return false;
            }
        });
        for (String ident : optionIdsToOptionDialogs.keySet()) {
            Object[] objs = optionIdsToOptionDialogs.get(ident);
            consumer.consume((Type)objs[0], ident, (String)objs[1], objs[2], objs[3], (List<String>)objs[4],
                               (String)objs[5], (Boolean)objs[6], (Boolean)objs[7], (String)objs[8]);
        }
    }

    /**
     * Merged data for one target from all definitions with its name. Both FactoryMaps create an
     * empty map on the first get of a key, so callers never see null.
     */
    private static class Target {
        public String name;
        public String productType;
        public String wrapperExtension;
        public String libraryStyle;
        public Collection<Long> dependencies = new ArrayList<Long>();
        public Collection<String> frameworks = new ArrayList<String>();
        public Collection<String> otherFrameworks = new ArrayList<String>();
        public Map<String, Map<String, Object>> configurations = new FactoryMap<String, Map<String, Object>>() {
            @Override
            protected Map<String, Object> create(String key) {
                return new HashMap();
            }
        };
        public Map<String, Map<String, Object>> buildPhases = new FactoryMap<String, Map<String, Object>>() {
            @Override
            protected Map<String, Object> create(String key) {
                return new HashMap();
            }
        };

        public Target(String name) {
            this.name = name;
        }
    }

    /**
     * A separate template, populated into its own subdirectory and added to the same project model
     * as the main template. populateComponent must run before generateProjectData, because the
     * latter uses the template, files and macros it stores.
     */
    private static class AdditionalComponent {
        public String name;
        public String identifier;
        public List<String> dependents;
        public List<String> productDependents;
        private Collection<FileInfo> myFiles;
        private Map<String, String> myMacros;
        private Xcode4ProjectTemplate myTemplate;

        public void populateComponent(@Nullable Project project, @NotNull String location, @NotNull Map<String, Object> values,
                                      @NotNull Map<String, Pair<File, Map<String, Object>>> myLookupMap,
                                      @NotNull Map<String, List<String>> myExtensionMap,
                                      @NotNull String productName,
                                      @Nullable ApplePlatform platform) {
            // Component files go under location/name, next to the main template's location/<last
            // path element> directory.
            File finalDir = new File(location, name);
            if (!finalDir.exists() && !finalDir.mkdirs()) {
                throw new TemplateIOException("Unable to create directory: " + finalDir.getPath());
            }

            Pair<File, Map<String, Object>> data = myLookupMap.get(identifier);
            // The identifier must exist in the lookup map, or the data read below fails.
            LOG.assertTrue(data != null, String.format("Unable to find template data for identifier: %s!", identifier));

            // The component's macros are seeded with its own name and the main product name.
            myMacros = fillProjectMacros(name, null, productName);

            addPlatformVersionInfo(platform, myMacros);

            myTemplate = new Xcode4ProjectTemplate(data.getFirst().getPath(), data.getSecond(), myLookupMap, myExtensionMap, platform);
            
            // Components that the component template itself declares are gathered into a separate
            // list that is not used afterwards.
            myFiles = myTemplate.populateInner(project, finalDir, values, myMacros, new ArrayList<AdditionalComponent>());
        }

        public void generateProjectData(@Nullable final Project project, VirtualFile projectDir,
                                        final Map<String, Object> values,
                                        PBXProjectFileManipulator drive) {
            // root is false, so no project-level configurations are added again; dependents and
            // productDependents are linked to the component's first target.
            myTemplate.generateProjectData(project, drive, myFiles, values, myMacros, projectDir, dependents, productDependents, false);
        }

        public String toString() {
            // Shown as "identifier: name".
            return identifier + ": " + name;
        }
    }
}
