/*
 * Checks QuantumBlock's static seed and state-B helpers and its collapseState, without a server.
 * The same inputs must give the same results. Seeds must change with coordinate order and value,
 * and 50 seeds must reach every candidate. An empty or null candidate list must fall back to
 * STONE.
 */
package com.ixlelin.schrodinger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** The rules that a quantum block's seed, state B and collapse rest on. */
class QuantumBlockTest {

    @Test
    void seedsDependOnEachCoordinateInOrder() {
        // Swapping x and y, or changing z alone, must give a new seed, so a plain sum fails: 1+2+3
        // and 2+1+3 are both 6.
        assertEquals(QuantumBlock.seedFor(1, 2, 3), QuantumBlock.seedFor(1, 2, 3));
        assertNotEquals(QuantumBlock.seedFor(1, 2, 3), QuantumBlock.seedFor(2, 1, 3));
        assertNotEquals(QuantumBlock.seedFor(1, 2, 3), QuantumBlock.seedFor(1, 2, 4));
    }

    @Test
    void stateBAndCollapseAreFixedBySeedAndTakeEveryChoice() {
        List<Material> candidates = List.of(Material.STONE, Material.DIRT, Material.GOLD_BLOCK);
        Set<Material> picked = new HashSet<>();
        Set<Material> collapsed = new HashSet<>();
        // Fifty x values give fifty seeds, and the set assertions below need every candidate and
        // both states hit at least once, which a fixed choice would fail.
        for (int x = 0; x < 50; x++) {
            long seed = QuantumBlock.seedFor(x, 64, 0);
            picked.add(QuantumBlock.seededStateB(seed, candidates));
            assertEquals(QuantumBlock.seededStateB(seed, candidates), QuantumBlock.seededStateB(seed, candidates));
            // The location is null, so collapseState must work from the seed and the two states
            // alone.
            QuantumBlock qb = new QuantumBlock(null, Material.STONE, Material.DIRT, seed);
            collapsed.add(qb.collapseState());
            assertEquals(qb.collapseState(), qb.collapseState());
        }
        assertEquals(Set.copyOf(candidates), picked);
        // Collapse may only ever yield state A or state B, and over 50 seeds both must occur.
        assertEquals(Set.of(Material.STONE, Material.DIRT), collapsed);
        assertEquals(Material.STONE, QuantumBlock.seededStateB(1, List.of()));
        assertEquals(Material.STONE, QuantumBlock.seededStateB(1, null));
    }
}
