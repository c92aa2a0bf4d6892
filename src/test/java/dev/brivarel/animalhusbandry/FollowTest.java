/*
 * Turns following on with a force of 0.5 and updates every 0.05 s. It then places cows and
 * food-holding players and reads each cow's x from the list to see whether it moved.
 */
package dev.brivarel.animalhusbandry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Animals follow a player who holds their food. */
class FollowTest {
    @TempDir
    Path root;

    private Server server() throws Exception {
        Server server = Server.start(root, Server.PRESET, "followEnabled", true, "followForce", 0.5,
                "followUpdateIntervalSeconds", 0.05);
        server.run(Server.ROLES);
        return server;
    }

    @Test
    void animalMovesTowardThePlayerWithItsFoodAndStopsShortOfHim() throws Exception {
        try (Server server = server()) {
            // Bo is nearer at (3, 3) but holds Carrot, which cows don't eat. The cow heads for Ann
            // at x 6, who holds Wheat, and halts before reaching her.
            server.run("spawn Cow 0 64 0", "player Bo 3 64 3 Carrot 1", "player Ann 6 64 0 Wheat 1", "wait 1");
            double x = Server.x(server.entity(1));
            assertTrue(x > 1.5 && x < 4, "moved from 0 toward 6 and stopped 2 short: " + x);
        }
    }

    @Test
    void sprintingFarOrNearPlayersAreNotFollowed() throws Exception {
        try (Server server = server()) {
            // Each cow has one Wheat holder: Ann 5 away but sprinting, Bo 11 away and Cy only 1.5
            // away. None of the cows moves until Ann stops sprinting.
            server.run("spawn Cow 0 64 0", "spawn Cow 100 64 0", "spawn Cow 200 64 0",
                    "player Ann 5 64 0 Wheat 1", "sprint Ann on",
                    "player Bo 111 64 0 Wheat 1", "player Cy 201.5 64 0 Wheat 1", "wait 0.6");
            assertEquals(0, Server.x(server.entity(1)));
            assertEquals(100, Server.x(server.entity(2)));
            assertEquals(200, Server.x(server.entity(3)));
            server.run("sprint Ann off", "wait 0.3");
            assertTrue(Server.x(server.entity(1)) > 0);
        }
    }
}
