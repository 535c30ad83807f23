/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.rest;

/** A REST controller that holds node resources and lets them go when the REST server stops. */
public interface ResourceHolder {
    /** Releases the resources. */
    void cleanResources();
}
