package org.renvano.internal.snapshots;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.CRC32C;

import org.apache.ignite3.internal.schema.BinaryTuple;
import org.jetbrains.annotations.Nullable;

/**
 * Class that provides {@link BinaryTuple}s from the provided snapshot binary file.
 *
 * <p>Expected binary file structure:
 * <pre>
 *   | BinaryTuple #0      |
 *   | BinaryTuple #1      |
 *   ...
 *   | BinaryTuple #(numTuples - 1) |
 *   | checksum (8 bytes) |
 * </pre>
 *
 * <p>Each tuple is formatted following the regular rules. Checksum is the CRC32C message digest computed over the bytes of all the
 * tuples.
 *
 * <p>Tuples are read from a channel using a fixed sized buffer (see {@link #BUFFER_CAPACITY}) and verified lazily.
 * The checksum is verified once the iterator has no further tuples to return; a mismatch results in an exception.
 *
 * @see BinaryTuple
 */
class BinaryTupleFileReader implements Iterable<ByteBuffer>, AutoCloseable {
    /** Default buffer size. */
    private static final int BUFFER_CAPACITY = 1024;

    private final Path path;
    private final FileChannel channel;
    private final int numColumns;
    private final long numTuples;

    /**
     * Each iterator has its own buffer and checksum but shares the reader's channel position, so
     * use one iterator per reader.
     */
    private class BinaryTupleIterator implements Iterator<ByteBuffer> {
        private final CRC32C checksum = new CRC32C();
        private long remainingTuples = numTuples;
        private ByteBuffer buffer;

        @Override
        public boolean hasNext() {
            // The checksum is verified here, once, when the caller first asks past the last tuple;
            // later calls see -1. With numTuples = 0, the first call checks the checksum of an empty stream.
            if (remainingTuples == 0) {
                validateChecksum();

                remainingTuples = -1;
            }

            return remainingTuples > 0;
        }

        @Override
        public ByteBuffer next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            remainingTuples--;

            if (buffer == null) {
                buffer = allocateBuffer(BUFFER_CAPACITY);
                readNextBatch();
            } else if (buffer.remaining() == 0) {
                readNextBatch();
            }

            // Each tuple starts with a flags byte, followed by numColumns offset entries and then
            // the value bytes.
            byte flags = buffer.get();
            // The two lowest bits of the flags hold log2 of the offset table entry size.
            int offsetTableEntrySize = 1 << (flags & 3);
            ByteBuffer offsetTable = readOffsetTable(offsetTableEntrySize);
            // The last offset entry is the end of the value area, which is also its length.
            int valueBufferSize = getTupleEnd(offsetTable, offsetTableEntrySize);

            // Example: 3 columns with 1-byte entries and a last offset of 10 gives 1 + 3 + 10 = 14
            // bytes.
            var tupleBuffer = allocateBuffer(1 + offsetTable.remaining() + valueBufferSize)
                    .put(flags)
                    .put(offsetTable);

            fillBuffer(tupleBuffer);

            // CRC32C.update consumes the buffer up to its limit, so it is rewound before the
            // update and again before the buffer is returned.
            tupleBuffer.rewind();

            checksum.update(tupleBuffer);

            tupleBuffer.rewind();

            return tupleBuffer;
        }

        /**
         * Read and fill the buffer from the channel.
         */
        @SuppressWarnings({"AssignmentToForLoopParameter", "ConstantConditions"})
        private void readNextBatch() {
            try {
                // Safe to clear because callers only refill when the buffer is empty or its
                // leftover bytes were already copied out.
                buffer.clear();

                // Starts at 0 to force the first read, then reads until the buffer is full or read
                // returns -1 at EOF.
                for (int bytesRead = 0; buffer.remaining() > 0 && bytesRead >= 0; bytesRead = channel.read(buffer)) {
                    // Intentionally left blank.
                }

                buffer.flip();

                if (buffer.remaining() == 0) {
                    // We're not supposed to reach EOF at this moment, unless the file is corrupted (missing or invalid checksum).

                    throw parseException("unexpected EOF", null);
                }
            } catch (IOException e) {
                throw parseException("IO error", e);
            }
        }

        private ByteBuffer readOffsetTable(int offsetTableEntrySize) {
            // Example: 4 columns with 2-byte entries gives an 8-byte table.
            ByteBuffer offsetTable = allocateBuffer(offsetTableEntrySize * numColumns);

            fillBuffer(offsetTable);

            offsetTable.rewind();

            return offsetTable;
        }

        /**
         * Fill the destination buffer by reading data from the input channel.
         *
         * @param dst Destination buffer.
         */
        private void fillBuffer(ByteBuffer dst) {
            int bytesToRead = dst.remaining();

            if (buffer.remaining() >= bytesToRead) {
                // We have enough bytes in the buffer.
                // Adjust the buffer's limit so that when doing a bulk put function it will copy exactly what we need.

                int oldLimit = buffer.limit();

                buffer.limit(buffer.position() + bytesToRead);

                dst.put(buffer);

                buffer.limit(oldLimit);
            } else {
                // We need to read more.

                if (buffer.remaining() > 0) {
                    // Partial bytes are copied first, then the buffer is refilled and the rest is
                    // read recursively. EOF throws in readNextBatch, so the recursion always ends.
                    dst.put(buffer);
                }

                readNextBatch();

                fillBuffer(dst);
            }
        }

        private int getTupleEnd(ByteBuffer offsetTable, int entrySize) {
            int lastElementIndex = offsetTable.limit() - entrySize;

            switch (entrySize) {
                case 1:
                    // 1- and 2-byte offsets are unsigned. For example, byte 0xFF is 255.
                    return Byte.toUnsignedInt(offsetTable.get(lastElementIndex));

                case 2:
                    return Short.toUnsignedInt(offsetTable.getShort(lastElementIndex));

                case 4:
                    int offset = offsetTable.getInt(lastElementIndex);

                    // Only checked when assertions are enabled.
                    assert offset > 0;

                    return offset;

                default:
                    // The flags value 3 would mean 8-byte entries, which are rejected here.
                    throw parseException("Invalid offset table size: " + entrySize, null);
            }
        }

        private void validateChecksum() {
            // The buffer is still null when the file holds no tuples.
            if (buffer == null) {
                buffer = allocateBuffer(BUFFER_CAPACITY);
                readNextBatch();
            } else if (buffer.remaining() == 0) {
                readNextBatch();
            }

            long expectedChecksum;

            // Try to consume 8 bytes from the current buffer.
            if (buffer.remaining() >= Long.BYTES) {
                expectedChecksum = buffer.getLong();
            } else {
                // We have less than 8 bytes, need to read more.

                ByteBuffer expectedChecksumBuffer = allocateBuffer(Long.BYTES);

                // This will read additional data from the input into the destination buffer, which will effectively be 8 bytes long.
                fillBuffer(expectedChecksumBuffer);
                expectedChecksumBuffer.rewind();

                expectedChecksum = expectedChecksumBuffer.getLong();
            }

            // The checksum must be the final 8 bytes. Leftover buffered bytes mean the file is
            // longer than expected.
            if (buffer.remaining() > 0) {
                throw parseException("unexpected bytes after the checksum", null);
            }

            if (checksum.getValue() != expectedChecksum) {
                throw parseException("checksums don't match", null);
            }
        }

        private SnapshotException parseException(String message, @Nullable Throwable cause) {
            return new SnapshotException(String.format("Snapshot file %s is malformed: %s.", path, message), cause);
        }

        private ByteBuffer allocateBuffer(int capacity) {
            // Uses BinaryTuple.ORDER so the offsets and the checksum are read in the tuple byte
            // order.
            return ByteBuffer.allocate(capacity).order(BinaryTuple.ORDER);
        }
    }

    /**
     * Constructor.
     *
     * @param path Snapshot file path.
     * @param numColumns Number of columns in the table.
     * @param numTuples Number of tuples (rows) stored in the file.
     */
    BinaryTupleFileReader(Path path, int numColumns, long numTuples) throws IOException {
        this.path = path;
        // The channel is opened on construction and stays open until close() is called.
        this.channel = FileChannel.open(path, StandardOpenOption.READ);
        this.numColumns = numColumns;
        this.numTuples = numTuples;
    }

    @Override
    public Iterator<ByteBuffer> iterator() {
        return new BinaryTupleIterator();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
