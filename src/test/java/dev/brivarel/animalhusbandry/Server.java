/*
 * Test harness that writes config.json and a preset into the mod's data folder under a JUnit temp
 * directory. It starts ServerConsole with standard output captured in a buffer, drives it with
 * text commands, and parses entity lines printed by "list". Tests open it with start or fresh in
 * try-with-resources, and close stops the console and gives standard output back. run, entity and
 * count all read the same buffer: output() holds everything since start, while run returns only
 * what its own commands printed.
 */
package dev.brivarel.animalhusbandry;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.plugin.ServerConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The plugin in the stand-in server's console, with its data directory under a test folder. */
final class Server implements AutoCloseable {
    static final String[] ROLES = { "role Cow Cow", "role Calf Calf", "role Pig Pig", "role Piglet Piglet" };
    static final String COW = "\"cow\": {\"enabled\": true, \"modelAssetId\": \"Cow\", \"adultNpcRoleId\": \"Cow\","
            + " \"babyModelAssetId\": \"Calf\", \"babyNpcRoleId\": \"Calf\", \"breedingFoods\": [\"Wheat\"],"
            + " \"growthTimeSeconds\": 100, \"breedCooldownSeconds\": 60}";
    /**
     * The pig entry is the cow entry with names swapped (cow→pig, Cow→Pig, Calf→Piglet,
     * Wheat→Carrot), so both animals share growthTimeSeconds 100 and breedCooldownSeconds 60.
     */
    static final String PRESET = "{\"animals\": {" + COW + ", " + COW.replace("cow", "pig").replace("Cow", "Pig")
            .replace("Calf", "Piglet").replace("Wheat", "Carrot") + "}}";

    final Path dataDir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PrintStream originalOut = System.out;
    private final ServerConsole console;

    private Server(Path root) throws IOException {
        dataDir = root.resolve("mods/Brivarel_AnimalHusbandry");
        // Standard output is swapped for the buffer before the console is made and started, so
        // messages printed while the plugin loads are captured.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        console = new ServerConsole(root);
        console.start();
    }

    /** Starts on an empty data directory. */
    static Server fresh(Path root) throws IOException {
        return new Server(root);
    }

    /**
     * Starts with the given preset (null: none written) and a config.json of short test times,
     * debug on, overridden by the key-value pairs given ("preset" and "debug" at the top level).
     */
    static Server start(Path root, String preset, Object... settings) throws IOException {
        // Every config starts with a 0.05 s tick and debug on. Settings come as key-value pairs;
        // only "preset" and "debug" go to the top level and the rest into "global". For example,
        // ("preset", "Meadow", "breedingDistance", 4) sets preset and global.breedingDistance. An
        // odd number of settings fails at settings[i + 1].
        Map<String, Object> global = new LinkedHashMap<>(Map.of("tickIntervalSeconds", 0.05));
        Map<String, Object> config = new LinkedHashMap<>(Map.of("debug", true, "global", global));
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            (key.equals("preset") || key.equals("debug") ? config : global).put(key, settings[i + 1]);
        }
        Path dataDir = root.resolve("mods/Brivarel_AnimalHusbandry");
        write(dataDir.resolve("config.json"), new Gson().toJson(config));
        if (preset != null) {
            // The preset always goes to presets/default.json, whatever preset name the settings
            // give.
            write(dataDir.resolve("presets/default.json"), preset);
        }
        return new Server(root);
    }

    static void write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /** Runs the lines in order and returns what was printed meanwhile. */
    String run(String... lines) {
        // The offset is taken before the commands run, so the result holds only what they printed.
        int from = output().length();
        Arrays.stream(lines).forEach(console::command);
        return output().substring(from);
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Entity n's line in the list, or null when it is gone. */
    String entity(int n) {
        // Calls "list" through run, so each lookup also adds a listing to the output. The trailing
        // space keeps "#1" from matching "#12".
        return run("list").lines().filter(line -> line.startsWith("#" + n + " ")).findFirst().orElse(null);
    }

    int count(String text) {
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of non-overlapping matches: "a X b X" splits into three pieces, giving 2.
        return output().split(Pattern.quote(text), -1).length - 1;
    }

    static double x(String entityLine) {
        Matcher m = Pattern.compile("pos=\\(([-0-9.]+),").matcher(entityLine);
        // NaN when the line has no position.
        return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
    }

    static long value(String entityLine, String key) {
        // The key goes into the regex unescaped and the first match wins; an absent key gives -1.
        Matcher m = Pattern.compile(key + "=(\\d+)").matcher(entityLine);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    @Override
    public void close() throws InterruptedException {
        try {
            // The finally block restores standard output even if stopping fails, then prints
            // everything captured so it shows in the test log.
            console.stop();
        } finally {
            System.setOut(originalOut);
            originalOut.print(output());
        }
    }
}
