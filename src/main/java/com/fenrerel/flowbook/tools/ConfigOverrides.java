/*
 * Sets fields of a config from a semicolon-separated spec of key=value pairs, following each
 * dotted key through public fields by reflection and writing the last one according to its type.
 * Any unknown field or reflection failure becomes an IllegalArgumentException that names the
 * offending part.
 */
package com.fenrerel.flowbook.tools;

import com.fenrerel.flowbook.core.FlowCore;

import java.lang.reflect.Field;

/**
 * Applies overrides to a {@link FlowCore.Config} from a spec like
 * "a=1;b.c=2.5;d=1,2,3". Each key is a dotted path of public fields; the
 * last field may be long, int, double or long[] (comma-separated).
 */
public final class ConfigOverrides {

    private ConfigOverrides() {}

    public static void apply(FlowCore.Config cfg, String spec) {
        if (spec == null || spec.isBlank()) return;
        for (String part : spec.split(";")) {
            if (part.isBlank()) continue;
            // The split limit of 2 keeps everything after the first '=' as the value.
            String[] kv = part.split("=", 2);
            if (kv.length < 2) throw new IllegalArgumentException("bad override " + part + ": no '='");
            String[] path = kv[0].trim().split("\\.");
            String val = kv[1].trim();
            try {
                Object target = cfg;
                // Every segment but the last is read as an object, so "b.c=2.5" reads cfg.b and
                // then sets c on it.
                for (int i = 0; i < path.length - 1; i++)
                    target = target.getClass().getField(path[i]).get(target);
                Field f = target.getClass().getField(path[path.length - 1]);
                Class<?> t = f.getType();
                // Integer fields are parsed as double and cast, so "2.9" becomes 2 and "1e3"
                // becomes 1000.
                if (t == long.class) f.setLong(target, (long) Double.parseDouble(val));
                else if (t == int.class) f.setInt(target, (int) Double.parseDouble(val));
                else if (t == double.class) f.setDouble(target, Double.parseDouble(val));
                else if (t == long[].class) {
                    // A long[] value is split on commas and each item is truncated the same way,
                    // e.g. "1,2.7" gives {1, 2}.
                    String[] xs = val.split(",");
                    long[] arr = new long[xs.length];
                    for (int i = 0; i < xs.length; i++) arr[i] = (long) Double.parseDouble(xs[i]);
                    f.set(target, arr);
                } else throw new IllegalArgumentException("unsupported type " + t + " for " + kv[0]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("bad override " + part + ": " + e);
            }
        }
    }
}
