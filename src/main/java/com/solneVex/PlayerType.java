package com.solneVex;

/**
 * How the pages play tracks: through AudioService, streaming remote uris.
 */
public enum PlayerType {
    /**
     * The only value, so every page streams through AudioService.
     */
    STREAM
}
