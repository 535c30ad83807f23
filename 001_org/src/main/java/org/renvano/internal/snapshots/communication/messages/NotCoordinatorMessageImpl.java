/*
 * Field-less message telling a sender that this node is not the snapshot coordinator. It carries
 * only group 1000 and type 4, the latter equal to its Transferable value, and is written by the
 * shared serializer.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.tostring.S;

/** Message telling that the receiving node is not the Snapshot coordinator. */
public class NotCoordinatorMessageImpl implements NotCoordinatorMessage {
    /** Message type. */
    public static final short TYPE = 4;

    /** Message group type. */
    public static final short GROUP_TYPE = 1000;

    /** {@inheritDoc} */
    @Override
    public MessageSerializer serializer() {
        return NotCoordinatorMessageSerializer.INSTANCE;
    }

    /** {@inheritDoc} */
    @Override
    public short groupType() {
        return GROUP_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public short messageType() {
        return TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(NotCoordinatorMessageImpl.class, this);
    }

    /**
     * Creates builder for {@link NotCoordinatorMessageImpl}.
     *
     * @return NotCoordinatorMessageImpl builder
     */
    public static NotCoordinatorMessageBuilder builder() {
        // The builder interface has only build, so a constructor reference serves as the builder
        // and every build returns a new instance.
        return NotCoordinatorMessageImpl::new;
    }
}
