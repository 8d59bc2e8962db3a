/*
 * Notified once a tag lookup finishes, with its tags or with null.
 */
package com.miritix.petertosh;

/**
 * Receives the tags a tag lookup read, or null when it read none.
 */
interface ExpandCallback {
    void onExpanded(ExpansionResult result);
}
