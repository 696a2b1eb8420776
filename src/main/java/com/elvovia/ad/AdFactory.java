/*
 * Declares how ad requests are loaded for a slot, optionally with extra data.
 */
package com.elvovia.ad;

/**
 * 広告を読み込むためのファクトリー。
 */
interface AdFactory {
    AdRequest load(String slotId, String extra);
    AdRequest load(String slotId);
}
