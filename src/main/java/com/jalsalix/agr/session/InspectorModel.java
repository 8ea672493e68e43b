package com.jalsalix.agr.session;

import com.zenvenex.Engine;
import com.zenvenex.ast.astClass;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.zenvenex.types.Members;
import com.zenvenex.types.cType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Model for the scope inspector. Wraps the live global scope (a {@link Members}) plus the engine,
 * and exposes lazy child enumeration so a tree can be populated on expansion instead of walking the
 * whole graph up front.
 * <p>
 * Children are always derived directly from the underlying collection - never a snapshot copy - so
 * in-place mutation of a list / map / object member is reflected the next time that node is
 * expanded. {@link #delete} mutations likewise land on the real scope.
 */
public final class InspectorModel {

    /**
     * Preview length for tree rows before "..." is appended. A 100-character value shows its first
     * 60 characters followed by "...".
     */
    private static final int PREVIEW_MAX = 60;
    /**
     * Matched only after backslashes become forward slashes, so a Windows path such as
     * C:\x\stdlib\aus\io.aus also counts as stdlib.
     */
    private static final String STDLIB_MARK = "/stdlib/aus/";

    /** How an entry attaches to its parent: which slot/scope it is deletable from. */
    public enum Slot {
        GLOBAL,      // a top-level global variable (deletable)
        MEMBER,      // an object field (value replaced with null on delete)
        LIST_ITEM,   // a list element (removed from list)
        MAP_ENTRY,   // a map key/value (key removed from map)
        /**
         * A CYCLE entry still keeps its container and key, but delete refuses it, so a value can
         * never be removed through a back-reference.
         */
        CYCLE        // a repeat of a value already on the current expansion path (not deletable)
    }

    /**
     * One child row under an expanded node. {@code container}/{@code key}/{@code index} describe the
     * slot the value lives in so it can be deleted later.
     */
    public static final class Entry {
        private final String label;
        private final ZenvenexType value;
        private final Slot slot;
        /**
         * Must agree with the slot: delete casts this on the slot alone, and a mismatch throws
         * ClassCastException.
         */
        private final Object container;  // Members (global|member), ArrayList (list), ConcurrentHashMap (map)
        private final String key;        // variable / field / map key
        /**
         * Only LIST_ITEM uses this index; it is the element's position when the node was expanded.
         */
        private final int index;         // list index, or -1

        private Entry(String label, ZenvenexType value, Slot slot, Object container, String key, int index) {
            this.label = label;
            this.value = value;
            this.slot = slot;
            this.container = container;
            this.key = key;
            this.index = index;
        }

        public String getLabel() { return label; }
        public ZenvenexType getValue() { return value; }
        public Slot getSlot() { return slot; }
        public int getIndex() { return index; }

        public boolean isDeletable() {
            return slot != Slot.CYCLE;
        }

        /** One-line display: {@code "name : type = preview"} (or with item count for containers). */
        public String getText() {
            return label + " : " + InspectorModel.typeLabel(value) + InspectorModel.valueSuffix(value);
        }
    }

    private final Engine eng;
    private final Members scope;
    private final String scriptFile;

    public InspectorModel(Engine eng, Members scope) {
        this.eng = eng;
        this.scope = scope;
        // Blank when there is no engine or no script name; isScriptFile then never matches.
        this.scriptFile = eng != null ? nullToBlank(eng.getScriptFileName()) : "";
    }

    public boolean hasScope() {
        return scope != null;
    }

    /**
     * The top-level global variables, sorted by name. Uses the scope {@link Members} directly so the
     * live values / slots are preserved.
     */
    public List<Entry> roots() {
        List<Entry> out = new ArrayList<>();
        if (scope == null) {
            return out;
        }
        // Keys are copied before sorting, so the live scope is not touched. A name removed between
        // the copy and get() gives an entry with a null value, which renders as "null".
        ConcurrentHashMap<String, ZenvenexType> map = scope.getMap();
        List<String> names = new ArrayList<>(map.keySet());
        names.sort(Comparator.naturalOrder());
        for (String name : names) {
            out.add(new Entry(name, map.get(name), Slot.GLOBAL, scope, name, -1));
        }
        return out;
    }

    /**
     * Children of an arbitrary value (used to populate a tree node when it is expanded). Containers
     * walk their live members; anything else has no children. Map keys and object fields sort by
     * name. A value already on {@code path} (identity) is shown as a non-deletable {@link Slot#CYCLE}
     * entry instead of recursing forever on cyclic graphs.
     *
     * @param value the node being expanded
     * @param path  ancestor values on the current expansion path (identity), or {@code null} for none
     */
    public List<Entry> childrenOf(ZenvenexType value, List<ZenvenexType> path) {
        List<Entry> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        cType t = value.getType();
        if (t == cType.cList) {
            ArrayList<ZenvenexType> items = ((ZenvenexList) value).getValue();
            for (int i = 0; i < items.size(); i++) {
                ZenvenexType child = items.get(i);
                out.add(child("[" + i + "]", child, Slot.LIST_ITEM, items, null, i, path));
            }
            return out;
        }
        if (t == cType.cMap) {
            ConcurrentHashMap<String, ZenvenexType> map = ((ZenvenexMap) value).getValue();
            List<String> keys = new ArrayList<>(map.keySet());
            keys.sort(Comparator.naturalOrder());
            for (String k : keys) {
                ZenvenexType child = map.get(k);
                out.add(child(k, child, Slot.MAP_ENTRY, map, k, -1, path));
            }
            return out;
        }
        if (t == cType.cObject) {
            // An object without member storage has no children.
            Members mem = ((ZenvenexObject) value).getMembersOrNull();
            if (mem == null) {
                return out;
            }
            ConcurrentHashMap<String, ZenvenexType> map = mem.getMap();
            List<String> names = new ArrayList<>(map.keySet());
            names.sort(Comparator.naturalOrder());
            for (String name : names) {
                ZenvenexType child = map.get(name);
                out.add(child(name, child, Slot.MEMBER, mem, name, -1, path));
            }
            return out;
        }
        return out;
    }

    /** Build a child entry, turning it into a non-deletable cycle marker if already on the path. */
    private Entry child(String label, ZenvenexType value, Slot slot, Object container, String key, int index,
            List<ZenvenexType> path) {
        // Only identity is compared, so an equal but distinct value is still expanded normally.
        if (onPath(value, path)) {
            return new Entry(label, value, Slot.CYCLE, container, key, index);
        }
        return new Entry(label, value, slot, container, key, index);
    }

    /** True if {@code value} is one of the ancestor values currently being walked (identity). */
    private static boolean onPath(ZenvenexType value, List<ZenvenexType> path) {
        // A null value is never treated as a cycle.
        if (value == null || path == null) {
            return false;
        }
        for (ZenvenexType seen : path) {
            if (seen == value) {
                return true;
            }
        }
        return false;
    }

    /** True if the value has at least one child to show (so a tree should draw an expander). */
    public static boolean hasChildren(ZenvenexType value) {
        if (value == null) {
            return false;
        }
        cType t = value.getType();
        if (t == cType.cList) {
            return !((ZenvenexList) value).getValue().isEmpty();
        }
        if (t == cType.cMap) {
            return !((ZenvenexMap) value).getValue().isEmpty();
        }
        if (t == cType.cObject) {
            Members mem = ((ZenvenexObject) value).getMembersOrNull();
            return mem != null && !mem.getMap().isEmpty();
        }
        return false;
    }

    // --- delete -----------------------------------------------------------

    /**
     * Delete one entry: remove the global variable, replace an object field's value with null, remove
     * a list element by index, or remove a map key. The mutation lands on the live scope.
     *
     * @return true if an entry was removed/changed; false for a cycle marker or an invalid slot.
     */
    public boolean delete(Entry e) {
        if (e == null || !e.isDeletable()) {
            return false;
        }
        // Removes the binding itself, so the name disappears from roots().
        if (e.slot == Slot.GLOBAL) {
            ((Members) e.container).getMap().remove(e.key);
            return true;
        }
        // The field name stays on the object with a null value instead of being removed.
        if (e.slot == Slot.MEMBER) {
            ((Members) e.container).getMap().put(e.key, new ZenvenexNull());
            return true;
        }
        if (e.slot == Slot.LIST_ITEM) {
            @SuppressWarnings("unchecked")
            ArrayList<ZenvenexType> items = (ArrayList<ZenvenexType>) e.container;
            // An out-of-range index returns false instead of throwing. remove(int) shifts later
            // elements down by one, so indexes held by sibling entries from the same expansion no
            // longer match their values.
            if (e.index >= 0 && e.index < items.size()) {
                items.remove(e.index);
                return true;
            }
            return false;
        }
        if (e.slot == Slot.MAP_ENTRY) {
            @SuppressWarnings("unchecked")
            ConcurrentHashMap<String, ZenvenexType> map = (ConcurrentHashMap<String, ZenvenexType>) e.container;
            // Removing a key that is already gone changes nothing, but this still reports true.
            map.remove(e.key);
            return true;
        }
        return false;
    }

    // --- labels / previews --------------------------------------------------

    /** The Zenvenex type name: the class name for an object, else the lowercased primitive type. */
    public static String typeLabel(ZenvenexType value) {
        if (value == null) {
            return "null";
        }
        if (value.getType() == cType.cObject) {
            astClass def = ((ZenvenexObject) value).getClassDef();
            // An object with no class definition or no class name is labelled "object".
            return (def != null && def.getName() != null) ? def.getName() : "object";
        }
        // cType constant names carry a leading "c": cInt becomes "int", cList becomes "list".
        String n = value.getType().name(); // cNull, cBool, cInt, cStr, cList, ...
        if (n.startsWith("c") && n.length() > 1) {
            n = n.substring(1);
        }
        return n.toLowerCase(Locale.ROOT);
    }

    /** The {@code = preview} / {@code [count]} / {@code {count}} suffix for the one-line node text. */
    private static String valueSuffix(ZenvenexType value) {
        if (value == null) {
            return "";
        }
        cType t = value.getType();
        if (t == cType.cList) {
            // Containers show a count, not their contents. A 3-element list gives " [3]" and a
            // 2-key map gives " {2}".
            return " [" + ((ZenvenexList) value).getValue().size() + "]";
        }
        if (t == cType.cMap) {
            return " {" + ((ZenvenexMap) value).getValue().size() + "}";
        }
        if (t == cType.cObject) {
            // Objects get no suffix because typeLabel already shows the class name.
            return "";
        }
        String s = preview(value);
        // An empty preview drops " = " entirely, so an empty string shows as "name : str".
        return s.isEmpty() ? "" : " = " + s;
    }

    /** A single-line, length-capped preview of any value. */
    private static String preview(ZenvenexType value) {
        return preview(value, PREVIEW_MAX);
    }

    /**
     * A single-line preview of any value, capped to {@code maxChars} (an overlong string is cut with
     * a trailing {@code "..."}; a non-positive cap disables the cut). Line breaks, carriage returns,
     * and tabs are flattened to spaces so an output always fits one logical line.
     */
    public static String preview(ZenvenexType value, int maxChars) {
        if (value == null) {
            return "";
        }
        String s;
        try {
            // A failing getValueString gives an empty preview, so one bad value cannot break a
            // whole tree or snapshot.
            s = value.getValueString();
        } catch (Exception e) {
            return "";
        }
        if (s == null) {
            return "";
        }
        // Flatten any newlines (e.g. from a multi-line string) to spaces so the preview is one line.
        s = s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        // The cut is applied after flattening and the marker is added on top. With maxChars 60, a
        // 61-character value becomes 63 characters.
        if (maxChars > 0 && s.length() > maxChars) {
            return s.substring(0, maxChars) + "...";
        }
        return s;
    }

    // --- script classes -----------------------------------------------------

    /** One loaded class row for the Classes tab. */
    public static final class ClassRow {
        private final String name;
        private final String file;
        private final boolean isStatic;
        private final boolean isStdlib;

        private ClassRow(String name, String file, boolean isStatic, boolean isStdlib) {
            this.name = name;
            this.file = file;
            this.isStatic = isStatic;
            this.isStdlib = isStdlib;
        }

        public String getName() { return name; }
        public String getFile() { return file; }
        public boolean isStatic() { return isStatic; }
        public boolean isStdlib() { return isStdlib; }
        public boolean isDeletable() { return !isStatic; }
    }

    /**
     * List the loaded classes for the Classes tab. Built-in stdlib classes are identified
     * structurally by their backing file (never by a name list): a class is stdlib when its file is
     * under {@code .../stdlib/aus/...}, or when it has no real backing file. The current run's user
     * script is <em>not</em> stdlib (matched by exact {@link Engine#getScriptFileName()} path), nor
     * is any other file path. The filter does a case-insensitive substring match on the class name.
     * Sorted by name.
     *
     * @param includeStdlib whether stdlib classes should be included at all
     * @param filter        substring to match on the class name ({@code null}/blank = no filter)
     */
    public List<ClassRow> classes(boolean includeStdlib, String filter) {
        List<ClassRow> out = new ArrayList<>();
        if (eng == null) {
            return out;
        }
        // The filter is trimmed and lowercased. A null or blank filter matches every class.
        String needle = (filter == null) ? "" : filter.trim().toLowerCase(Locale.ROOT);
        Map<String, astClass> all = eng.getClasses();
        List<String> names = new ArrayList<>(all.keySet());
        names.sort(Comparator.naturalOrder());
        for (String name : names) {
            astClass cls = all.get(name);
            if (cls == null) {
                continue;
            }
            // The stdlib test runs before the name filter, and the row records the result.
            boolean stdlib = isStdlibFile(cls.getFileName());
            if (stdlib && !includeStdlib) {
                continue;
            }
            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            out.add(new ClassRow(name, nullToBlank(cls.getFileName()), cls.getStatic(), stdlib));
        }
        return out;
    }

    /** True when the class's backing file is the bundled stdlib ({@code .../stdlib/aus/...}) or absent. */
    private boolean isStdlibFile(String file) {
        if (file == null || file.isBlank()) {
            // Built-in with no real backing file.
            return true;
        }
        // The user-script check comes first, so the script stays non-stdlib even if its path has
        // no slash or contains /stdlib/aus/.
        if (isScriptFile(file)) {
            return false; // the current run's user script
        }
        String p = normalize(file);
        // With no slash even after normalizing, the value is not treated as a real path.
        if (!p.contains("/")) {
            return true; // a bare built-in name, no real path
        }
        return p.contains(STDLIB_MARK); // .../stdlib/aus/... = bundled stdlib
    }

    /** True when {@code file} is the current run's user script (exact match on the engine's path). */
    private boolean isScriptFile(String file) {
        // This is an exact, un-normalized comparison, so a different separator spelling of the
        // script path does not match.
        return !scriptFile.isEmpty() && scriptFile.equals(file);
    }

    // --- delete class ---------------------------------------------------------

    /**
     * A delete-class plan:
     * <ul>
     *   <li>{@link #getRemoved()} - classes dropped from the engine.</li>
     *   <li>{@link #getKeptStatic()} - static classes in the same file, which are kept; informational.
     *       Never in {@link #getRemoved()}.</li>
     *   <li>{@link #getIncludeEntry()} - the include entry to remove from the engine, or {@code null}.</li>
     * </ul>
     */
    public static final class DeleteClassPlan {
        private final String file;
        private final List<String> removed;
        private final List<String> keptStatic;
        private final String includeEntry; // nullable

        private DeleteClassPlan(String file, List<String> removed, List<String> keptStatic, String includeEntry) {
            this.file = file;
            this.removed = removed;
            this.keptStatic = keptStatic;
            this.includeEntry = includeEntry;
        }

        public String getFile() { return file; }
        public List<String> getRemoved() { return removed; }
        public List<String> getKeptStatic() { return keptStatic; }
        public String getIncludeEntry() { return includeEntry; }
        /**
         * A plan that removes nothing is empty, and applyDelete rejects it.
         */
        public boolean isEmpty() { return removed.isEmpty(); }
    }

    /**
     * Plan deletion of a class. Static classes are never deletable (empty plan). A class defined in
     * the current run's user script, or with no backing file, is removed on its own. A class from
     * any other file takes every non-static class defined in that file with it; static classes in
     * that file are kept and reported, and when there are none the include entry referencing the
     * file is removed too.
     *
     * @param className the class to delete
     */
    public DeleteClassPlan planDelete(String className) {
        List<String> removed = new ArrayList<>();
        List<String> keptStatic = new ArrayList<>();
        if (eng == null || className == null) {
            return new DeleteClassPlan("", removed, keptStatic, null);
        }
        astClass target = eng.getClassByName(className);
        // An unknown or static class gets an empty plan with a blank file.
        if (target == null || target.getStatic()) {
            return new DeleteClassPlan("", removed, keptStatic, null); // static classes never deletable
        }
        String file = nullToBlank(target.getFileName());
        // This is checked before the file sweep, so the script's other classes, or the other classes
        // with no file, are never removed together with this one.
        if (isScriptFile(file) || file.isBlank()) {
            // A class from the user's script, or with no file: remove just this one, leaving the others.
            removed.add(target.getName());
            return new DeleteClassPlan(file, removed, keptStatic, null);
        }
        // Gather every class defined in this file. Non-static classes are removed; static classes
        // in the file are kept and reported, not removed.
        for (astClass cls : eng.getClasses().values()) {
            if (!nullToBlank(cls.getFileName()).equals(file)) {
                continue;
            }
            if (cls.getStatic()) {
                keptStatic.add(cls.getName());
            } else {
                removed.add(cls.getName());
            }
        }
        // Sorted so the plan reads the same whatever the engine's map order is.
        removed.sort(Comparator.naturalOrder());
        keptStatic.sort(Comparator.naturalOrder());

        String include = null;
        // findInclude also returns null for a blank file, so a class with no file never removes an
        // include.
        if (keptStatic.isEmpty()) {
            // Nothing of this file remains, so the include entry that references it is stale.
            include = findInclude(file);
        }
        return new DeleteClassPlan(file, removed, keptStatic, include);
    }

    /** Apply a plan: drop the removed classes from the engine and remove the stale include entry. */
    public boolean applyDelete(DeleteClassPlan plan) {
        // With no engine or an empty plan, nothing is changed and the result is false.
        if (eng == null || plan == null || plan.isEmpty()) {
            return false;
        }
        for (String name : plan.getRemoved()) {
            // A name the engine no longer holds is a no-op for Map.remove.
            eng.getClasses().remove(name);
        }
        if (plan.getIncludeEntry() != null) {
            eng.getIncludes().remove(plan.getIncludeEntry());
        }
        return true;
    }

    /**
     * Find the include list entry that references a given file, comparing paths normalized for
     * separators so a mixed-separator spelling still matches.
     *
     * @return the exact stored include entry to remove, or {@code null} when none references the file
     */
    private String findInclude(String file) {
        if (file == null || file.isBlank()) {
            return null;
        }
        String want = normalize(file);
        // The first include whose normalized form matches is returned; the stored spelling is kept
        // so the exact entry can be removed.
        for (String inc : eng.getIncludes()) {
            if (normalize(inc).equals(want)) {
                return inc;
            }
        }
        return null;
    }

    /** Normalize a path for comparison: unify separators so {@code /} and {@code \} spellings match. */
    private static String normalize(String p) {
        // Only separators are unified; case, "." and ".." segments are compared as written.
        return p.replace('\\', '/');
    }

    private static String nullToBlank(String s) {
        return s == null ? "" : s;
    }

}
