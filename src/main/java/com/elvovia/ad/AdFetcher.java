/*
 * Fetches an ad's item or shared media, returning an Outcome.
 */
package com.elvovia.ad;

interface AdFetcher {

    Outcome fetchBundle(Ad ad, Ad.AdItem adItem);

    Outcome fetchMedia(Ad.AdMeta required);

}
