/*
 * Holds the error-code enum passed to onFailedToReceiveAd, plus a middleware enum.
 */
package com.socdm.d.adgeneration;

public class ADGConsts {
  public enum ADGErrorCode {
    UNKNOWN,
    COMMUNICATION_ERROR,
    RECEIVED_FILLER,
    NO_AD,
    NEED_CONNECTION,
    EXCEED_LIMIT
  }

  public enum ADGMiddleware {
    NONE, OTHER, UNITY, TITANIUM, COCOS2DX
  }
}
