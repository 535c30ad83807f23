/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.lang;

/** Error codes of the host platform: a group code in the high 16 bits, the error code in the low 16 bits. */
public final class ErrorGroups {
    private ErrorGroups() {
    }

    /** Makes a full error code from a group and an error code. */
    public static int errorCode(short groupCode, int code) {
        return (groupCode << 16) | (code & 0xFFFF);
    }

    /** Common errors. */
    public static final class Common {
        public static final short COMMON_ERR_GROUP = 1;

        public static final int NODE_STOPPING_ERR = errorCode(COMMON_ERR_GROUP, 1);

        public static final int ILLEGAL_ARGUMENT_ERR = errorCode(COMMON_ERR_GROUP, 4);

        public static final int INTERNAL_ERR = errorCode(COMMON_ERR_GROUP, 0xFFFF);

        private Common() {
        }
    }
}
