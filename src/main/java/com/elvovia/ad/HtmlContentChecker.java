package com.elvovia.ad;

final class HtmlContentChecker {
    /**
     * Returns true as soon as any component is HTML. An empty component list gives false.
     */
    public static boolean containsHtml(Ad.AdCreative.AdMetadata vccAd) {
        for (Ad.AdCreative.Component c : vccAd.components) {
            if (c.definition.type == Ad.AdCreative.ComponentType.HTML) {
                return true;
            }
        }
        return false;
    }
}
