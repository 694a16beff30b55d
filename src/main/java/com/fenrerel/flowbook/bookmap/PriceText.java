package com.fenrerel.flowbook.bookmap;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Exact decimal rendering of price ticks (no exponents like "2.564e+3"). */
final class PriceText {

    private PriceText() {}

    /** ticks × tickSize, rounded to the increment's own decimals. */
    static String format(int ticks, double tickSize) {
        // Going through Double.toString keeps 0.1 as 0.1 instead of its long binary expansion.
        BigDecimal step = new BigDecimal(Double.toString(tickSize)).stripTrailingZeros();
        BigDecimal price = step.multiply(BigDecimal.valueOf(ticks));
        // stripTrailingZeros turns 10.0 into 1E+1 with scale -1; clamping to 0 prints whole
        // numbers. Example: 10257 ticks of 0.25 gives 2564.25.
        int scale = Math.max(0, step.scale());
        return price.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
