package com.fenrerel.flowbook.bookmap;

/** DOM configuration. */
record DomStyle(int width, boolean mirror, String colorMode, String barMode,
                boolean colTotal, boolean colVol, boolean colDelta, boolean colFlow,
                boolean colAbs, boolean header, boolean own, boolean flags,
                int minTextPx, boolean overlay) {

    /** Bars are sized by orders unless the bar mode is "TOTAL". */
    boolean byOrders() {
        // The comparison is case-sensitive and null-safe, so a null or "total" bar mode still
        // sizes bars by orders.
        return !"TOTAL".equals(barMode);
    }
}
