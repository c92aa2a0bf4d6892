/*
 * Checks babies growing into adults. The preset's 100 s growth time is scaled by
 * growthDurationMultiplier, and feeding a baby brings growth forward. A grown baby leaves the list
 * and an adult appears at its spot under a new number, so the tests find adults by position rather
 * than by number.
 */
package dev.brivarel.animalhusbandry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Babies grow into adults; feeding moves growth on. */
class GrowthTest {
    @TempDir
    Path root;

    @Test
    void babiesGrowIntoAdultsInPlaceAndTamedOnesStayTamed() throws Exception {
        // 100 s × 0.005 is 0.5 s of growth, well within the 0.9 s wait. Calf #1 is wild; the bred
        // calf is #5 at x 0.5, since Ann is #4.
        try (Server server = Server.start(root, Server.PRESET, "growthDurationMultiplier", 0.005)) {
            server.run(Server.ROLES);
            server.run("spawn Calf 3 64 0", "spawn Cow 0 64 0", "spawn Cow 1 64 0", "wait 0.2",
                    "player Ann 0 64 2 Wheat 2", "use Ann 2", "use Ann 3", "wait 0.9");
            assertNull(server.entity(1));
            assertNull(server.entity(5), "the bred calf");
            String list = server.run("list");
            String wild = list.lines().filter(l -> l.contains("pos=(3.00")).findFirst().orElseThrow();
            assertTrue(wild.contains(" Cow model=Cow "));
            assertFalse(wild.contains("TamedAnimal"));
            String bred = list.lines().filter(l -> l.contains("pos=(0.50")).findFirst().orElseThrow();
            assertTrue(bred.contains(" Cow model=Cow "));
            assertTrue(bred.contains("TamedAnimal"));
        }
    }

    @Test
    void aBabyWhoseAdultCannotSpawnStays() throws Exception {
        // Only the cow entry's adult role becomes Bull, and no role command registers Bull, so
        // growth has no adult to spawn.
        try (Server server = Server.start(root, Server.PRESET.replace("\"adultNpcRoleId\": \"Cow\"",
                "\"adultNpcRoleId\": \"Bull\""), "growthDurationMultiplier", 0.005)) {
            server.run(Server.ROLES);
            server.run("spawn Calf 3 64 0", "wait 0.9");
            assertTrue(server.output().contains("Unknown adult NPC role for cow: Bull"));
            assertTrue(server.entity(1).contains(" Calf model=Calf "));
        }
    }

    @Test
    void feedingABabyTamesItAndMovesGrowthOnUntilItGrowsAtOnce() throws Exception {
        try (Server server = Server.start(root, Server.PRESET)) {
            server.run(Server.ROLES);
            server.run("spawn Calf 3 64 0", "wait 0.2", "player Ann 0 64 2 Wheat 10", "use Ann 1", "wait 0.1");
            String fed = server.entity(1);
            // No multiplier is set, so each feed moves the birth time 10 s back, a tenth of the
            // 100 s growth time. After the first feed the calf reads 10 to 11 s old.
            long movedOn = System.currentTimeMillis() - Server.value(fed, "BirthTimeMs");
            assertTrue(movedOn >= 10_000 && movedOn < 11_000, "a tenth of 100 s: " + movedOn);
            assertTrue(server.output().contains("Particle BreedingHearts at (3.00, 65.50, 0.00)"));
            assertTrue(server.entity(2).contains("held=Wheat x9"));
            // Nine feeds in all make 90 s, still short of growth. The tenth reaches 100 s, so the
            // calf at once becomes adult #3 (Ann is #2), tamed and at the same x.
            for (int i = 0; i < 8; i++) {
                server.run("use Ann 1");
            }
            assertTrue(server.entity(1).contains("Calf"));
            server.run("use Ann 1", "wait 0.02");
            assertNull(server.entity(1));
            assertTrue(server.entity(3).matches("#3 Cow model=Cow pos=\\(3.00, .*TamedAnimal.*"));
        }
    }
}
