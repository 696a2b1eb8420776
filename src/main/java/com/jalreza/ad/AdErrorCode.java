/*
 * Error kinds for AdListener.onError; Timeout is the only one defined.
 */
package com.jalreza.ad;

public enum AdErrorCode
{
    Timeout;

    private AdErrorCode()
    {
    }
}
