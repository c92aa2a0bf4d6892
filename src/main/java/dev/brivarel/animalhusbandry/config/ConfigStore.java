/*
 * Loads the settings and the active animal preset from a data directory, creating missing files
 * from JSON resources bundled on the classpath. loadOrCreate first reads and normalizes the
 * bundled defaults, writes config.json only if it is absent, then reads it back and fills missing
 * or invalid values from those defaults. The preset name from the config selects
 * presets/<name>.json, which is also written from the bundled default when missing. Read and write
 * failures are logged and replaced by fallback values rather than thrown.
 */
package dev.brivarel.animalhusbandry.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ConfigStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "config.json";
    private static final String PRESETS_DIR = "presets";
    private static final String DEFAULT_PRESET_NAME = "default";
    private static final String DEFAULT_CONFIG_RESOURCE = "/defaults/config.json";
    private static final String DEFAULT_PRESET_RESOURCE = "/defaults/presets/default.json";
    /**
     * Allows 1 to 64 letters, digits, underscores or hyphens, which keeps slashes and dots out of
     * the file name built from the preset name.
     */
    private static final Pattern PRESET_NAME = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    private ConfigStore() {
    }

    /**
     * Returns the normalized config and preset; the files on disk are created but never rewritten
     * with normalized values.
     */
    public static LoadedConfig loadOrCreate(Path dataDir, HytaleLogger logger) {
        try {
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            // Only logged; writeJson later calls createDirectories again and logs its own failure.
            logger.atSevere().withCause(e).log("Failed to create data directory: %s", dataDir);
        }

        Path configPath = dataDir.resolve(CONFIG_FILE);
        Path presetDir = dataDir.resolve(PRESETS_DIR);

        Config defaultConfig = readResourceJson(DEFAULT_CONFIG_RESOURCE, Config.class, logger, new Config());
        // Passing null makes the hard-coded numbers fill any gaps, so defaultConfig becomes a
        // complete source for the later normalizeConfig call.
        normalizeConfig(defaultConfig, null);
        Preset defaultPreset = readResourceJson(DEFAULT_PRESET_RESOURCE, Preset.class, logger, new Preset());
        normalizePreset(defaultPreset);

        if (!Files.exists(configPath)) {
            writeJson(configPath, defaultConfig, logger);
        }

        // If reading fails, the fallback is the defaultConfig instance itself, so config and
        // defaultConfig may be the same object; normalizing it against itself changes nothing
        // because it is already normalized.
        Config config = readJson(configPath, Config.class, logger, defaultConfig);
        normalizeConfig(config, defaultConfig);

        // config.preset is non-blank here but may still be malformed: "  farm " trims to "farm"
        // and passes, while "../farm" fails the pattern and falls back to "default".
        String presetName = normalizePresetName(config.preset);
        if (presetName == null) {
            logger.atWarning().log("Invalid preset name '%s'. Falling back to %s.", config.preset, DEFAULT_PRESET_NAME);
            presetName = DEFAULT_PRESET_NAME;
            config.preset = presetName;
        }
        Path resolvedPresetPath = presetDir.resolve(presetName + ".json");
        if (!Files.exists(resolvedPresetPath)) {
            logger.atWarning().log("Preset '%s' missing. Creating from defaults.", presetName);
            writeJson(resolvedPresetPath, defaultPreset, logger);
        }

        // Like the config, a failed read returns the shared defaultPreset instance.
        Preset preset = readJson(resolvedPresetPath, Preset.class, logger, defaultPreset);
        normalizePreset(preset);
        return new LoadedConfig(config, preset);
    }

    /**
     * When the write fails, the later readJson on the same path fails too and returns its
     * fallback.
     */
    private static void writeJson(Path path, Object value, HytaleLogger logger) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(value), StandardCharsets.UTF_8);
            logger.atInfo().log("Wrote %s", path);
        } catch (IOException e) {
            logger.atSevere().withCause(e).log("Failed to write %s", path);
        }
    }

    /**
     * Gson returns null for an empty file, which is turned into a parse error so the fallback is
     * used. Keys absent from the JSON leave Java defaults (0.0, null, false), which
     * normalizeConfig treats as unset.
     */
    private static <T> T readJson(Path path, Class<T> type, HytaleLogger logger, T fallback) {
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            T parsed = GSON.fromJson(json, type);
            if (parsed == null) {
                throw new JsonParseException("Parsed null for " + path);
            }
            return parsed;
        } catch (IOException | JsonParseException e) {
            logger.atWarning().withCause(e).log("Failed to read %s, using defaults.", path);
            return fallback;
        }
    }

    /**
     * The leading slash in resourcePath makes the lookup start at the classpath root rather than
     * this class's package.
     */
    private static <T> T readResourceJson(String resourcePath, Class<T> type, HytaleLogger logger, T fallback) {
        try (InputStream stream = ConfigStore.class.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                logger.atWarning().log("Missing resource %s, using fallback defaults.", resourcePath);
                return fallback;
            }
            String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            T parsed = GSON.fromJson(json, type);
            if (parsed == null) {
                throw new JsonParseException("Parsed null for resource " + resourcePath);
            }
            return parsed;
        } catch (IOException | JsonParseException e) {
            logger.atWarning().withCause(e).log("Failed to read resource %s, using fallback defaults.", resourcePath);
            return fallback;
        }
    }

    /**
     * Any numeric setting that is zero or negative counts as unset and is replaced from defaults,
     * or from the literal here when defaults is null or has no global block.
     */
    private static void normalizeConfig(Config config, Config defaults) {
        if (config == null) {
            return;
        }
        if (config.preset == null || config.preset.isBlank()) {
            config.preset = defaults != null && defaults.preset != null ? defaults.preset : DEFAULT_PRESET_NAME;
        }
        if (config.global == null) {
            // This can share the defaults' Global object, so the fills below then also write into
            // defaults.global.
            config.global = defaults != null ? defaults.global : null;
        }
        if (config.global == null) {
            config.global = new Global();
        }
        if (config.global.breedingDistance <= 0.0) {
            config.global.breedingDistance = defaults != null && defaults.global != null
                    ? defaults.global.breedingDistance
                    : 5.0;
        }
        if (config.global.loveDurationSeconds <= 0.0) {
            config.global.loveDurationSeconds = defaults != null && defaults.global != null
                    ? defaults.global.loveDurationSeconds
                    : 30.0;
        }
        // growthMultiplier is consulted only when growthDurationMultiplier is unset:
        // growthDurationMultiplier 0 with growthMultiplier 2.0 yields 2.0; if both are positive
        // the duration field wins.
        if (config.global.growthDurationMultiplier <= 0.0 && config.global.growthMultiplier > 0.0) {
            config.global.growthDurationMultiplier = config.global.growthMultiplier;
        }
        if (config.global.cooldownDurationMultiplier <= 0.0 && config.global.cooldownMultiplier > 0.0) {
            config.global.cooldownDurationMultiplier = config.global.cooldownMultiplier;
        }
        if (config.global.growthDurationMultiplier <= 0.0) {
            config.global.growthDurationMultiplier = defaults != null && defaults.global != null
                    ? defaults.global.growthDurationMultiplier
                    : 1.0;
        }
        if (config.global.cooldownDurationMultiplier <= 0.0) {
            config.global.cooldownDurationMultiplier = defaults != null && defaults.global != null
                    ? defaults.global.cooldownDurationMultiplier
                    : 1.0;
        }
        if (config.global.tickIntervalSeconds <= 0.0) {
            config.global.tickIntervalSeconds = defaults != null && defaults.global != null
                    ? defaults.global.tickIntervalSeconds
                    : 1.0;
        }
        if (config.global.cleanupIntervalSeconds <= 0.0) {
            config.global.cleanupIntervalSeconds = defaults != null && defaults.global != null
                    ? defaults.global.cleanupIntervalSeconds
                    : 5.0;
        }
        // The boxed Boolean separates a missing key (null) from an explicit false, so only a
        // missing key takes the default.
        if (config.global.followEnabled == null) {
            config.global.followEnabled = defaults != null && defaults.global != null
                    ? defaults.global.followEnabled
                    : Boolean.FALSE;
        }
        if (config.global.followRange <= 0.0) {
            config.global.followRange = defaults != null && defaults.global != null
                    ? defaults.global.followRange
                    : 10.0;
        }
        if (config.global.followStopDistance <= 0.0) {
            config.global.followStopDistance = defaults != null && defaults.global != null
                    ? defaults.global.followStopDistance
                    : 2.0;
        }
        if (config.global.followForce <= 0.0) {
            config.global.followForce = defaults != null && defaults.global != null
                    ? defaults.global.followForce
                    : 0.08;
        }
        if (config.global.followUpdateIntervalSeconds <= 0.0) {
            config.global.followUpdateIntervalSeconds = defaults != null && defaults.global != null
                    ? defaults.global.followUpdateIntervalSeconds
                    : 0.25;
        }
        if (config.global.interactionScanIntervalSeconds <= 0.0) {
            config.global.interactionScanIntervalSeconds = defaults != null && defaults.global != null
                    ? defaults.global.interactionScanIntervalSeconds
                    : 5.0;
        }
    }

    /**
     * Only the map itself is guaranteed; the individual Animal entries are left exactly as parsed.
     */
    private static void normalizePreset(Preset preset) {
        if (preset.animals == null) {
            preset.animals = new HashMap<>();
        }
    }

    /**
     * Returns the trimmed name if it matches PRESET_NAME, otherwise null; callers substitute the
     * default name.
     */
    private static String normalizePresetName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        if (!PRESET_NAME.matcher(trimmed).matches()) {
            return null;
        }
        return trimmed;
    }

    /**
     * Gson maps JSON keys onto these public fields by name; debug has no normalization, so a
     * missing key means false.
     */
    public static final class Config {
        public boolean debug;
        public String preset;
        public Global global;
    }

    public static final class Global {
        public double breedingDistance;
        public double loveDurationSeconds;
        public double growthDurationMultiplier;
        public double cooldownDurationMultiplier;
        public double tickIntervalSeconds;
        public double cleanupIntervalSeconds;
        /**
         * These two are only read by normalizeConfig, as fallback sources for the duration
         * multipliers.
         */
        public double growthMultiplier;
        public double cooldownMultiplier;
        /**
         * Kept as a Boolean so normalizeConfig can tell a missing value from false.
         */
        public Boolean followEnabled;
        public double followRange;
        public double followStopDistance;
        public double followForce;
        public double followUpdateIntervalSeconds;
        public double interactionScanIntervalSeconds;
    }

    public static final class Preset {
        /**
         * Keys are whatever names appear in the preset JSON; a missing or null map becomes an
         * empty HashMap.
         */
        public Map<String, Animal> animals;
    }

    /**
     * Per-animal settings are not validated here, so zero times, null IDs or a null food list
     * reach callers unchanged.
     */
    public static final class Animal {
        public boolean enabled;
        public String modelAssetId;
        public String adultNpcRoleId;
        public String babyModelAssetId;
        public String babyNpcRoleId;
        public List<String> breedingFoods;
        public double growthTimeSeconds;
        public double breedCooldownSeconds;
    }

    /**
     * Pairs the config with the preset file it named; when the name was invalid, config.preset has
     * already been changed to "default".
     */
    public static final class LoadedConfig {
        public final Config config;
        public final Preset preset;

        public LoadedConfig(Config config, Preset preset) {
            this.config = config;
            this.preset = preset;
        }
    }
}
