package com.jalsalix.agr.session;

import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A flat, prompt-safe rendering of the live global scope. The {@link #of} snapshot renders each
 * top-level binding as one line under a character budget (shallow - nested values are not
 * expanded). Output is strings only - type names and value strings - never a live object handle.
 */
public final class ScopeView {

    /** One top-level variable: name, type label, and a capped single-line value preview. */
    public static final class Binding {
        private final String name;
        private final String type;
        private final String value;
        private final boolean truncated;

        private Binding(String name, String type, String value, boolean truncated) {
            this.name = name;
            this.type = type;
            this.value = value;
            this.truncated = truncated;
        }

        public String getName() { return name; }
        public String getType() { return type; }
        public String getValue() { return value; }
        public boolean isTruncated() { return truncated; }
    }

    private final List<Binding> bindings;
    private final int omitted;
    private final boolean budgetHit;

    private ScopeView(List<Binding> bindings, int omitted, boolean budgetHit) {
        this.bindings = bindings;
        this.omitted = omitted;
        this.budgetHit = budgetHit;
    }

    /**
     * A read-only view over the bindings; callers cannot add to or reorder the snapshot.
     */
    public List<Binding> getBindings() { return Collections.unmodifiableList(bindings); }

    /** Bindings dropped because the snapshot budget ran out. */
    public int getOmitted() { return omitted; }

    /** True when the total budget was exhausted before every binding was shown. */
    public boolean isBudgetHit() { return budgetHit; }

    /**
     * Snapshot the model's top-level scope, rendering as many bindings as fit the budget.
     *
     * @param maxValueChars per-value preview cap (non-positive disables capping)
     * @param maxTotalChars total budget across all rendered lines (non-positive disables the budget)
     */
    public static ScopeView of(InspectorModel model, int maxValueChars, int maxTotalChars) {
        List<Binding> out = new ArrayList<>();
        if (model == null || !model.hasScope()) {
            return new ScopeView(out, 0, false);
        }
        List<InspectorModel.Entry> roots = model.roots();
        int used = 0;
        int omitted = 0;
        boolean budgetHit = false;
        for (InspectorModel.Entry e : roots) {
            // After the budget is first exceeded, every later binding counts as omitted, even a
            // short one that would still fit.
            if (budgetHit) {
                omitted++;
                continue;
            }
            ZenvenexType v = e.getValue();
            String type = InspectorModel.typeLabel(v);
            String rendered = InspectorModel.preview(v, maxValueChars);
            boolean cut = rendered.endsWith("...");
            // The 6 pays for the " : " and " = " separators; the newline is not charged. "x : int
            // = 5" costs 1 + 3 + 1 + 6 = 11, which is its length. An empty value still pays the
            // full 6.
            int cost = e.getLabel().length() + type.length() + rendered.length() + 6;
            // Always emit at least one line, even past an oversized budget; then stop.
            if (maxTotalChars > 0 && used + cost > maxTotalChars && !out.isEmpty()) {
                budgetHit = true;
                omitted++;
                continue;
            }
            used += cost;
            out.add(new Binding(e.getLabel(), type, rendered, cut));
        }
        return new ScopeView(out, omitted, budgetHit);
    }

    /** Render as a prompt-ready block. */
    public String toPromptBlock() {
        // Returns an empty string only when the scope has no bindings at all; if something was
        // omitted, the footer is still produced.
        if (bindings.isEmpty() && omitted == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Binding b : bindings) {
            sb.append(b.getName()).append(" : ").append(b.getType());
            if (!b.getValue().isEmpty()) {
                sb.append(" = ").append(b.getValue());
            }
            sb.append('\n');
        }
        // This footer is the only sign in the block that bindings were dropped for budget.
        if (omitted > 0) {
            sb.append("... and ").append(omitted).append(" more not shown.\n");
        }
        return sb.toString();
    }

}
