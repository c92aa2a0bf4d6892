/*
 * Drives the plugin's feeding and breeding through the Server harness. Each test starts a console
 * on the two-animal PRESET, where cows eat Wheat and have Calf babies and pigs eat Carrot and have
 * Piglet babies. It spawns entities, has a player use them, and checks the printed log and the
 * entity lines of "list". Entities are numbered in the order they appear, players included, so in
 * twoCows the cows are #1 and #2 and Ann is #3; that is why her held stack is read from entity(3).
 */
package dev.brivarel.animalhusbandry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** New animals, use, feeding, breeding, love, spawn counts and removal. */
class BreedingTest {
    @TempDir
    Path root;

    /**
     * Extra settings go into the config, and the 0.2 s wait spans several 0.05 s test ticks
     * between the spawns and Ann's arrival. Ann starts with 5 Wheat, the cows' food.
     */
    private Server twoCows(Object... settings) throws Exception {
        Server server = Server.start(root, Server.PRESET, settings);
        server.run(Server.ROLES);
        server.run("spawn Cow 0 64 0", "spawn Cow 1 64 0", "wait 0.2", "player Ann 0 64 2 Wheat 5");
        return server;
    }

    @Test
    void newAdultsAndBabiesGetTheUseGate() throws Exception {
        // The periodic scan is set to 1000 s, so it cannot run during the test; the test therefore
        // expects the gate on all three entities (baby and adult, cow and pig) to be added as they
        // appear.
        try (Server server = Server.start(root, Server.PRESET, "interactionScanIntervalSeconds", 1000)) {
            server.run(Server.ROLES);
            server.run("wait 0.2", "spawn Cow 0 64 0", "spawn Piglet 3 64 0", "spawn Pig 6 64 0", "wait 0.2");
            for (int n = 1; n <= 3; n++) {
                assertTrue(server.entity(n).contains(
                        "use=Root_AnimalHusbandry_UseGate AnimalHusbandry:InteractionGate={OriginalUseInteractionId=*UseNPC}"));
            }
        }
    }

    @Test
    void useWithoutTheAnimalsFoodRunsItsOriginalUse() throws Exception {
        try (Server server = twoCows()) {
            // Placing Ann again keeps her as #3. With no food held, the gate finishes and the
            // cow's original use still runs.
            String plain = server.run("player Ann 0 64 2", "use Ann 1");
            assertTrue(plain.contains("NPC #1 was used"));
            assertTrue(plain.contains("AnimalHusbandryUseGateInteraction Finished"));
            // Carrot is pig food, not cow food, so only the original use runs, both carrots stay
            // and the cow stays untamed.
            String wrongFood = server.run("player Ann 0 64 2 Carrot 2", "use Ann 1");
            assertTrue(wrongFood.contains("NPC #1 was used"));
            assertFalse(wrongFood.contains("FeedAnimalInteraction"));
            assertTrue(server.entity(3).contains("held=Carrot x2"));
            assertFalse(server.entity(1).contains("TamedAnimal"));
        }
    }

    @Test
    void feedingAnAdultUsesOneItemTamesItAndShowsHearts() throws Exception {
        try (Server server = twoCows()) {
            // One feed takes one Wheat (5 to 4), tames the cow, puts it in love and shows hearts
            // 1.5 above its feet at (0, 64, 0).
            String fed = server.run("use Ann 1", "wait 0.1");
            assertTrue(fed.contains("FeedAnimalInteraction Finished"));
            assertTrue(fed.contains("Tamed cow"));
            assertTrue(fed.contains("Animal cow"), "falls in love");
            assertTrue(fed.contains("Particle BreedingHearts at (0.00, 65.50, 0.00)"));
            assertTrue(server.entity(3).contains("held=Wheat x4"));
            assertTrue(server.entity(1).contains("AnimalHusbandry:TamedAnimal="));
        }
    }

    @Test
    void twoInLoveAdultsMakeATamedBabyAtTheirMidpointAndStartTheirCooldown() throws Exception {
        try (Server server = twoCows()) {
            // Two feeds cost two Wheat (5 to 3). The Calf, #4, appears at the midpoint of (0, 64,
            // 0) and (1, 64, 0), so x is 0.5, and both parents get the same breed time.
            server.run("use Ann 1", "use Ann 2", "wait 0.2");
            assertTrue(server.entity(3).contains("held=Wheat x3"));
            String baby = server.entity(4);
            assertTrue(baby.startsWith("#4 Calf model=Calf pos=(0.50, 64.00, 0.00) use=Root_AnimalHusbandry_UseGate"));
            assertTrue(Server.value(baby, "BirthTimeMs") > 0);
            long breedTime = Server.value(server.entity(1), "LastBreedTimeMs");
            assertTrue(breedTime > 0);
            assertEquals(breedTime, Server.value(server.entity(2), "LastBreedTimeMs"));

            // Cow #1 is still inside the preset's 60 s breed cooldown, so the feed fails and takes
            // no Wheat.
            String refused = server.run("use Ann 1", "wait 0.1");
            assertTrue(refused.contains("FeedAnimalInteraction Failed"));
            assertTrue(refused.contains("Animal on cooldown"));
            assertTrue(server.entity(3).contains("held=Wheat x3"));
        }
    }

    @Test
    void otherAnimalsOrFartherPartnersMakeNoBaby() throws Exception {
        // Pig #4 is one block from cow #1, cow #5 is five blocks away and Bo is #6. All three
        // animals are fed their own food, yet no #7 appears: the pig is another animal, and #5 is
        // beyond the breedingDistance of 4.
        try (Server server = twoCows("breedingDistance", 4)) {
            server.run("spawn Pig 0 64 1", "spawn Cow 5 64 0", "wait 0.2", "player Bo 0 64 2 Carrot 1",
                    "use Ann 1", "use Bo 4", "use Ann 5", "wait 0.2");
            assertTrue(server.entity(6).contains("held=nothing"));
            assertTrue(server.entity(3).contains("held=Wheat x3"));
            assertNull(server.entity(7));
            assertFalse(server.output().contains("Breeding success"));
        }
    }

    @Test
    void unknownBabyRoleWarnsAndMakesNoBaby() throws Exception {
        try (Server server = Server.start(root, Server.PRESET)) {
            // Only the Cow role is registered, so the preset's Calf baby role is unknown when the
            // pair breeds; with Ann as #3, a baby would have been #4.
            server.run("role Cow Cow", "spawn Cow 0 64 0", "spawn Cow 1 64 0", "wait 0.2", "player Ann 0 64 2 Wheat 2",
                    "use Ann 1", "use Ann 2", "wait 0.2");
            assertTrue(server.output().contains("Unknown baby NPC role for cow: Calf"));
            assertNull(server.entity(4));
        }
    }

    @Test
    void loveEndsAfterItsDuration() throws Exception {
        // Love lasts 0.3 s and the second feed comes 0.5 s after the first, so the two cows are
        // never in love at the same time.
        try (Server server = twoCows("loveDurationSeconds", 0.3)) {
            server.run("use Ann 1", "wait 0.5", "use Ann 2", "wait 0.2");
            assertTrue(server.output().contains("Love expired for cow"));
            assertNull(server.entity(4));
        }
    }

    @Test
    void tamingLeavesTheNaturalSpawnCountOnce() throws Exception {
        try (Server server = twoCows()) {
            // Taming cow #1 drops the natural spawn count from 2 to 1, and feeding the same cow
            // again does not lower it further.
            assertTrue(server.run("list").contains("Spawn count: environment 0 Cow 2"));
            server.run("use Ann 1", "wait 0.1", "use Ann 1", "wait 0.1");
            assertTrue(server.run("list").contains("Spawn count: environment 0 Cow 1"));
        }
    }

    @Test
    void removedAnimalsAreNoLongerTracked() throws Exception {
        try (Server server = twoCows()) {
            server.run("use Ann 1", "remove 1");
            assertTrue(server.output().contains("Removed animal tracking for"));
        }
    }
}
