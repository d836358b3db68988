package com.draterel.common;

/**
 * Marker for whatever a caller hands to conversions and adapters as their context.
 */
public interface Context {

}
