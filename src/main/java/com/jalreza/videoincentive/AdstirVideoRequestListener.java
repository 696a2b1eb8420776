/*
 * Package-private callback receiving either a parsed video or a failure signal.
 */
package com.jalreza.videoincentive;

interface AdstirVideoRequestListener {
    public void onReceived(AdstirVideo adstirVideo);
    public void onReceiveFailed();
}
