// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.logger;

/** Prints each formatted line with its level and source, and the cause when there is one. */
public final class HytaleLogger {
    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger forEnclosingClass() {
        return new HytaleLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass().getSimpleName());
    }

    public Api atInfo() {
        return new Api("INFO", null);
    }

    public Api atWarning() {
        return new Api("WARN", null);
    }

    public Api atSevere() {
        return new Api("SEVERE", null);
    }

    public final class Api {
        private final String level;
        private final Throwable cause;

        private Api(String level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable cause) {
            return new Api(level, cause);
        }

        public void log(String format, Object... args) {
            String message = args.length == 0 ? format : String.format(format, args);
            System.out.println("[" + level + "] [" + name + "] " + message + (cause != null ? ": " + cause : ""));
        }
    }
}
