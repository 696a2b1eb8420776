package com.jalreza.interstitial;

import java.util.HashMap;

/**
 * Map from endpoint type to URL, one per environment; a type with no entry yields null.
 */
@SuppressWarnings("serial")
public class EndPointBase extends HashMap<EndPointType,String> {}
