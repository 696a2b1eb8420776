/*
 * Chooses the load_ad endpoint: a URL set through setLoadAdUrl takes priority, and otherwise the
 * URL for the current environment is used.
 */
package com.veltanex;

public class EnvironmentConfig {
    private static String loadAdUrl;

    /**
     * Points load_ad at another server; null goes back to the environment's URL.
     */
    public static void setLoadAdUrl(String url) {
        loadAdUrl = url;
    }

    public static boolean isStaging() {
        // Each environment check compares fixed literals, so only isProduction returns true and
        // getLoadAdUrl returns the production URL unless it is overridden.
        return "prod".equals("stg");
    }

    public static boolean isDevelopment() {
        return "prod".equals("dev");
    }

    public static boolean isProduction() {
        return "prod".equals("prod");
    }

    public static String getLoadAdUrl() {
        if (loadAdUrl != null) return loadAdUrl;
        return isDevelopment() ? "https://sandbox-adreq.example/load_ad" :
                isProduction() ? "https://adreq.example/load_ad" :
                        isStaging() ? "https://stg-adreq.example/load_ad" :
                                "https://sandbox-adreq.example/load_ad";
    }
}
