/*
 * Picks one of three environments by reading the string resource named env_key and matching it,
 * ignoring case, against each constant's stored string. getCurrent needs Application.onCreate to
 * have run first, because it takes its context from there.
 */
package md.stellar.com.utils;

import android.content.Context;
import android.content.res.Resources;

import md.stellar.src.Application;

public enum Environment {
    DEVELOPMENT("2e608353b65e41b99af43e1c5629a0c9"),    // Development
    PRODUCTION("361ad14b0c234724a1b897d84f5818b3"),     // Production
    STAGING("3e234a98e7ca4dd1a41033ac13846884");        // Staging

    public final String name;

    Environment(String name) {
        this.name = name;
    }

    /**
     * Returns null when no constant matches, which includes a null argument, because
     * equalsIgnoreCase is false for null.
     */
    public static Environment fromString(String string) {
        for (Environment env : Environment.values()) {
            if (env.name.equalsIgnoreCase(string)) {
                return env;
            }
        }
        return null;
    }

    public static Environment getCurrent() {
        try {
            Context context = Application.getContext();
            Resources resources = context.getResources();
            int id = resources.getIdentifier("env_key", "string", context.getPackageName());
            // getIdentifier gives 0 when no such resource exists, so a missing resource becomes
            // null instead of a lookup failure.
            String envKey = id > 0 ? resources.getString(id) : null;

            return Environment.fromString(envKey);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
