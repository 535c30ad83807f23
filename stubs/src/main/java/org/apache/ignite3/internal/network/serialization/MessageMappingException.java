/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.lang.ErrorGroups;

/** A message could not be written or read. */
public class MessageMappingException extends IgniteInternalException {
    private static final long serialVersionUID = 1L;

    public MessageMappingException(String message) {
        super(ErrorGroups.Common.INTERNAL_ERR, message);
    }

    public MessageMappingException(String message, Throwable cause) {
        super(ErrorGroups.Common.INTERNAL_ERR, message, cause);
    }
}
