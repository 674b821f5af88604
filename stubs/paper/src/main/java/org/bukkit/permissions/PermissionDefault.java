/* Stand-in for the Paper API: who holds a permission nobody granted or denied. */
package org.bukkit.permissions;

import java.util.Locale;

/** plugin.yml's "default:" of a permission. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** true, false, op, not op; null for anything else. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op" -> OP;
            case "notop" -> NOT_OP;
            default -> null;
        };
    }
}
