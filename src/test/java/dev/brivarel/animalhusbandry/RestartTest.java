/*
 * Breeds two cows with growth scaled to 3 s (100 s × 0.03) and restarts the console. It checks
 * that the saved breed time, birth time and original use come back and still take effect.
 */
package dev.brivarel.animalhusbandry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the components save outlives a restart. */
class RestartTest {
    @TempDir
    Path root;

    @Test
    void cooldownBirthTimeAndOriginalUseSurviveARestart() throws Exception {
        try (Server server = Server.start(root, Server.PRESET, "growthDurationMultiplier", 0.03)) {
            server.run(Server.ROLES);
            server.run("spawn Cow 0 64 0", "spawn Cow 1 64 0", "wait 0.2", "player Ann 0 64 2 Wheat 5",
                    "use Ann 1", "use Ann 2", "wait 0.1");
            long breedTime = Server.value(server.entity(1), "LastBreedTimeMs");
            long birthTime = Server.value(server.entity(4), "BirthTimeMs");
            server.run("wait 1.4");

            String restarted = server.run("restart", "list");
            // The tamed adult's line lists its breed time and a BirthTimeMs of 0, next to the
            // saved original use.
            assertTrue(restarted.contains("#1 Cow model=Cow pos=(0.00, 64.00, 0.00) use=Root_AnimalHusbandry_UseGate"
                    + " AnimalHusbandry:TamedAnimal={LastBreedTimeMs=" + breedTime + ", BirthTimeMs=0}"
                    + " AnimalHusbandry:InteractionGate={OriginalUseInteractionId=*UseNPC}"));
            assertTrue(restarted.contains("BirthTimeMs=" + birthTime + "}"));

            server.run("wait 1.2");
            assertTrue(server.run("use Ann 1").contains("FeedAnimalInteraction Failed"), "still on cooldown");
            // Waits until 3.3 s after the calf's birth: its 3 s growth plus slack. The calf had
            // already lived about 1.5 s before the restart, so growth counted from the restart
            // would not be done yet.
            server.run("wait " + ((birthTime + 3300 - System.currentTimeMillis()) / 1000.0));
            assertNull(server.entity(4), "grew 3 s after its birth, not after the restart");
            assertEquals(1, server.count("grew into adult"));
        }
    }
}
