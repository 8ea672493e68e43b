package com.jalsalix.agr.session;

import com.zenvenex.ast.astClass;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.zenvenex.types.cType;

import java.util.Locale;

/**
 * Shared rendering of an {@link ZenvenexType} result in the {@code "<type> value"} form.
 * <p>
 * Objects are rendered by their resolved class name as {@code object <ClassName>}. Static
 * (singleton) objects are suppressed: no result line is produced for them. Primitives, lists, and
 * maps keep the {@code "<type> value"} form. A null value, or one for which
 * {@link ZenvenexType#isNull()} is true, produces no result line.
 */
public final class ResultFormat {

    private ResultFormat() {
    }

    /**
     * Render a result for display.
     *
     * @param value the evaluation result (may be null or a null-type)
     * @return the formatted result line, or {@code null} when the value is "no result" and must be
     *         suppressed (null, or a static/singleton object)
     */
    public static String format(ZenvenexType value) {
        // isNull() also covers Zenvenex null-type values, not only a Java null.
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.getType() == cType.cObject) {
            return formatObject((ZenvenexObject) value);
        }
        // Primitives, lists and maps render as the type name plus the value string, for example
        // "int 5".
        return typeName(value) + " " + value.getValueString();
    }

    private static String formatObject(ZenvenexObject obj) {
        astClass def = obj.getClassDef();
        // Checked before the name, so a static object is suppressed even when its class has a
        // name.
        if (def != null && def.getStatic()) {
            return null; // singleton: no result printed
        }
        String name = "object";
        // A missing or blank class name falls back to "object", giving "object <object>".
        if (def != null && def.getName() != null && !def.getName().isBlank()) {
            name = def.getName();
        }
        return "object <" + name + ">";
    }

    /** The lowercased primitive type name ({@code cInt} -> {@code int}, {@code cList} -> {@code list}). */
    private static String typeName(ZenvenexType value) {
        // This strips the leading "c" the same way InspectorModel.typeLabel does, so both show the
        // same type names.
        String n = value.getType().name();
        if (n.startsWith("c") && n.length() > 1) {
            n = n.substring(1);
        }
        return n.toLowerCase(Locale.ROOT);
    }
}
