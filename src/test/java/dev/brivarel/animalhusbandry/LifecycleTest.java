/*
 * Covers the plugin from load to shutdown: the files it writes when none exist, how config values
 * fall back or count under older names, and how a preset is chosen. It also covers when start is
 * skipped and the scan, cleanup and scheduler runs that follow. Most tests write the config
 * through Server.start, fresh writes nothing, and "restart" in the console reloads the files on
 * disk.
 */
package dev.brivarel.animalhusbandry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Load, settings, start, periodic work and shutdown. */
class LifecycleTest {
    @TempDir
    Path root;

    @Test
    void loadWritesTheDefaultsAndRegistersEverything() throws Exception {
        // Nothing is written beforehand, so the plugin creates config.json naming the default
        // preset and a default preset with four animals. The 1.2 s wait is longer because the
        // short test tick is not set.
        try (Server server = Server.fresh(root)) {
            assertTrue(Files.readString(server.dataDir.resolve("config.json")).contains("\"preset\": \"default\""));
            assertTrue(Files.readString(server.dataDir.resolve("presets/default.json")).contains("\"babyNpcRoleId\": \"Calf\""));
            assertTrue(server.output().contains("Loaded 4 breeding animals"));
            server.run("role Cow Cow", "spawn Cow 0 64 0", "wait 1.2");
            assertTrue(server.entity(1).contains("use=Root_AnimalHusbandry_UseGate"));
            assertTrue(server.entity(1).contains("AnimalHusbandry:InteractionGate={OriginalUseInteractionId=*UseNPC}"));
            assertTrue(server.run("player Ann 0 64 2 Wheat 1", "use Ann 1").contains("FeedAnimalInteraction Finished"));
            assertTrue(server.entity(1).contains("AnimalHusbandry:TamedAnimal="));
        }
    }

    @Test
    void settingsFallBackAndLegacyNamesCount() throws Exception {
        // Each value is checked by its effect. A breedingDistance of -1 falls back to 5, so cows 3
        // apart still breed. growthMultiplier and cooldownMultiplier still apply: 100 s × 0.01 = 1
        // s of growth and 60 s × 0.01 = 0.6 s of cooldown, both over within the 1.2 s wait. A love
        // duration of 0 still lets the pair breed.
        try (Server server = Server.start(root, Server.PRESET, "preset", "Not a name!", "breedingDistance", -1,
                "growthMultiplier", 0.01, "cooldownMultiplier", 0.01, "loveDurationSeconds", 0)) {
            assertTrue(server.output().contains("Invalid preset name 'Not a name!'. Falling back to default."));
            server.run(Server.ROLES);
            server.run("spawn Cow 0 64 0", "spawn Cow 3 64 0", "wait 0.3", "player Ann 1 64 1 Wheat 9",
                    "use Ann 1", "use Ann 2", "wait 0.2");
            assertTrue(server.output().contains("Breeding success for cow at 3.00"), "distance falls back to 5");
            server.run("wait 1.2");
            assertTrue(server.output().contains("grew into adult"), "growth time 100 s times 0.01");
            assertTrue(server.run("use Ann 1").contains("FeedAnimalInteraction Finished"), "cooldown 60 s times 0.01");
        }
    }

    @Test
    void presetIsReadByItsNameOrCreatedWhenMissing() throws Exception {
        // No preset file is written and the config names Meadow, so the plugin writes
        // presets/Meadow.json with the four default animals. Replacing it with the two-animal
        // PRESET and restarting loads two.
        try (Server server = Server.start(root, null, "preset", "Meadow")) {
            assertTrue(Files.exists(server.dataDir.resolve("presets/Meadow.json")));
            assertTrue(server.output().contains("Loaded 4 breeding animals"));
            Server.write(server.dataDir.resolve("presets/Meadow.json"), Server.PRESET);
            assertTrue(server.run("restart").contains("Loaded 2 breeding animals"));
        }
    }

    @Test
    void withoutACompleteEnabledAnimalStartDoesNothing() throws Exception {
        // The cow is disabled and the pig's baby role is blank, which counts as missing, so no
        // animal is left. Start is skipped, both keep their plain *UseNPC use and no scan runs.
        String preset = Server.PRESET.replace("\"enabled\": true, \"modelAssetId\": \"Cow\"",
                "\"enabled\": false, \"modelAssetId\": \"Cow\"").replace("\"babyNpcRoleId\": \"Piglet\"", "\"babyNpcRoleId\": \" \"");
        try (Server server = Server.start(root, preset)) {
            assertTrue(server.output().contains("Skipping animal pig due to missing IDs"));
            assertTrue(server.output().contains("Breeding disabled; skipping start"));
            server.run(Server.ROLES);
            server.run("spawn Cow 0 64 0", "spawn Pig 3 64 0", "wait 1.2");
            assertTrue(server.entity(1).contains("use=*UseNPC"));
            assertTrue(server.entity(2).contains("use=*UseNPC"));
            assertFalse(server.output().contains("scan complete"));
        }
    }

    @Test
    void startupScanFindsAnimalsAlreadyThere() throws Exception {
        // The periodic scan waits 1000 s, so three entities counted within 1.2 s can only come
        // from the scan at start, which the test expects to run after these spawns.
        try (Server server = Server.start(root, Server.PRESET, "interactionScanIntervalSeconds", 1000)) {
            server.run(Server.ROLES);
            server.run("spawn Cow 0 64 0", "spawn Pig 5 64 0", "spawn Calf 9 64 0", "wait 1.2");
            assertTrue(server.output().contains("Animal scan complete: 3 entities"));
        }
    }

    @Test
    void periodicScanAndCleanupRunAtTheirIntervals() throws Exception {
        // With 0.2 s intervals over about 1.1 s of waiting, at least four scans run. Cow #1 is
        // tracked once fed, and unloading it leaves tracking that cleanup finds stale.
        try (Server server = Server.start(root, Server.PRESET, "interactionScanIntervalSeconds", 0.2,
                "cleanupIntervalSeconds", 0.2)) {
            server.run(Server.ROLES);
            server.run("spawn Cow 0 64 0", "player Ann 1 64 1 Wheat 1", "wait 0.2", "use Ann 1", "unload 1", "wait 0.9");
            assertTrue(server.count("Interaction scan complete") >= 4);
            assertTrue(server.output().contains("Cleaning up stale tracking for"));
        }
    }

    @Test
    void shutdownStopsTheScheduler() throws Exception {
        // The restart uses an empty animals map, which disables breeding. A scan count that stays
        // the same over 0.5 s, with a 0.1 s interval, shows the old scheduler stopped.
        try (Server server = Server.start(root, Server.PRESET, "interactionScanIntervalSeconds", 0.1)) {
            server.run("wait 0.3");
            Server.write(server.dataDir.resolve("presets/default.json"), "{\"animals\": {}}");
            assertTrue(server.run("restart").contains("Breeding disabled; skipping start"));
            int scans = server.count("Interaction scan complete");
            server.run("wait 0.5");
            assertEquals(scans, server.count("Interaction scan complete"));
        }
    }
}
