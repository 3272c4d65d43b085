/*
 * Declares the single callback that receives each install source string the tracker accepts.
 */
package com.zaltatia.tracker;

/**
 * Implemented by the game and handed to GSNTracker.setListener; told of each install source.
 */
public interface IGSNListener {
    void onInstallReferrer(String source);
}
