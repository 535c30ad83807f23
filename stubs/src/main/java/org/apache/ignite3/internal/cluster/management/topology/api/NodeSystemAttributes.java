/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.topology.api;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/** The system attributes a node publishes when it joins: this JVM's and host's figures. */
public final class NodeSystemAttributes {
    /** Processors available to the JVM. */
    public static final String CPUS = "cpus";

    /** Name of the host. */
    public static final String HOST = "host";

    /** Maximum heap size, in bytes. */
    public static final String HEAP_SIZE = "heapSize";

    /** Maximum direct (off-heap) memory size, in bytes. */
    public static final String OFFHEAP_SIZE = "offheapSize";

    /** Physical memory of the host, in bytes. */
    public static final String HOST_RAM_SIZE = "hostRamSize";

    private NodeSystemAttributes() {
    }

    /** Reads the attributes of this JVM and its host. */
    public static Map<String, String> ofThisJvm() {
        Runtime runtime = Runtime.getRuntime();
        long maxDirect = Long.parseLong(ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
                .getVMOption("MaxDirectMemorySize").getValue());
        return Map.of(
                CPUS, String.valueOf(runtime.availableProcessors()),
                HOST, hostName(),
                HEAP_SIZE, String.valueOf(runtime.maxMemory()),
                // Without -XX:MaxDirectMemorySize the JVM allows as much direct memory as heap.
                OFFHEAP_SIZE, String.valueOf(maxDirect > 0 ? maxDirect : runtime.maxMemory()),
                HOST_RAM_SIZE, String.valueOf(ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class)
                        .getTotalMemorySize()));
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }
}
