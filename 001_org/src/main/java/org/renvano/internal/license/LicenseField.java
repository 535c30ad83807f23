package org.renvano.internal.license;

/**
 * Enumeration that contains all possible license related fields.
 */
public enum LicenseField {
    /** The date on which the license starts. */
    START_DATE("limits.startDate"),

    /** The date on which the license expires. */
    EXPIRE_DATE("limits.expireDate"),

    /** Maximum number of cores for all nodes. */
    MAX_CORES("limits.maxCores"),

    /** Maximum number of nodes in cluster. */
    MAX_NODES("limits.maxNodes"),

    /** Maximum number of hosts. */
    MAX_HOSTS("limits.maxComputers"),

    /** Maximum cluster heap size. */
    MAX_HEAP_SIZE("limits.maxHeapSize"),

    /** Maximum cluster offheap size. */
    MAX_OFFHEAP_SIZE("limits.maxOffHeapSize"),

    /** Maximum host RAM size. */
    MAX_RAM_SIZE("limits.maxHostRamSize");

    /**
     * A dotted HOCON path into the license object. For example, "limits.maxCores" reads maxCores
     * inside the limits object.
     */
    private final String path;

    LicenseField(String path) {
        this.path = path;
    }

    /** Returns path in configuration object.  */
    public String path() {
        return path;
    }
}
