/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.rest;

/** A REST resource that holds references to be released when the server stops. */
public interface ResourceHolder {
    /** Releases the references. */
    void cleanResources();
}
