package com.fenrerel.flowbook.tools;

import java.util.Map;

/** Public entry point to {@link Sweep}'s dot-path setter. */
public final class SweepAccess {

    private SweepAccess() {}

    /**
     * Same behaviour and exceptions as Sweep.set, which is package-private.
     */
    public static void set(Map<String, Object> root, String path, Object value) {
        Sweep.set(root, path, value);
    }
}
