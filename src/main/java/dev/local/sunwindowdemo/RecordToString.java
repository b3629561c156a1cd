/*
 * Formats a value as SimpleName[a=1, b=2] by splitting names on ';' and pairing each name with the
 * value at the same index; an empty names string gives SimpleName[].
 */
package dev.local.sunwindowdemo;

final class RecordToString {
    static String format(Object[] values, Class<?> type, String names) {
        String[] components = names.isEmpty() ? new String[0] : names.split(";");
        StringBuilder out = new StringBuilder();
        out.append(type.getSimpleName()).append("[");
        for (int i = 0; i < components.length; i++) {
            out.append(components[i]).append("=").append(values[i]);
            if (i != components.length - 1) out.append(", ");
        }
        return out.append("]").toString();
    }
}
