/*
 * Lifecycle of a background task: start begins the work, stop ends it.
 */
package com.elvovia.ad;

interface Worker {
    void start();
    void stop();
}
