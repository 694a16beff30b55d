/*
 * Tests Profile.value, which finds the point of control, the value area around it and the VWAP of
 * a volume profile; of() takes price, lots pairs and sets the third add argument on every other
 * pair.
 */
package com.fenrerel.flowbook.core.profile;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProfileTest {

    private static Profile of(int... priceAndLots) {
        Profile p = new Profile();
        for (int i = 0; i < priceAndLots.length; i += 2) p.add(priceAndLots[i], priceAndLots[i + 1], i % 4 == 0);
        return p;
    }

    @Test
    void theValueAreaGrowsFromThePocTowardTheLargerNeighbour() {
        // Total 100 lots with POC 101 holding 50; 70 % needs 70, so 102 (30, larger than 100's 10)
        // is added, reaching 80. VWAP is (495 + 1000 + 5050 + 3060 + 515) / 100 = 101.2.
        Profile.Value v = of(99, 5, 100, 10, 101, 50, 102, 30, 103, 5).value(0.70);
        assertEquals(101, v.poc());
        assertEquals(102, v.vah());
        assertEquals(101, v.val());
        assertEquals(100, v.total());
        assertEquals(101.2, v.vwap(), 1e-9);

        Profile.Value even = of(100, 10, 101, 40, 102, 10).value(0.70);  // equal neighbours join together
        // 70 % of 60 is 42 and the POC holds 40, so both 10-lot neighbours are added in one step,
        // spanning 100 to 102.
        assertEquals(102, even.vah());
        assertEquals(100, even.val());
    }
}
