/*
 * Exposes one local file as a snapshot path, opening plain FileChannels for reading and wrapping
 * write channels so that closing one flushes the file and its parent directory to disk.
 */
package org.renvano.internal.snapshots.filesystem;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.ignite3.internal.util.IgniteUtils;

/** Local implementation of the {@link SnapshotPath}. */
public class LocalSnapshotPath implements SnapshotPath {
    private final Path path;

    LocalSnapshotPath(Path path) {
        this.path = path;
    }

    @Override
    public ReadableByteChannel readChannel() throws IOException {
        return FileChannel.open(path, StandardOpenOption.READ);
    }

    @Override
    public WritableByteChannel writeChannel() throws IOException {
        // Creates any missing parent folders, such as a table folder for a new partition file, so
        // the open below does not fail on a fresh snapshot directory.
        Files.createDirectories(path.getParent());

        // CREATE_NEW makes the open throw if the file already exists, so an existing snapshot file
        // is never overwritten.
        FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW);
        return new FsyncWritableByteChannel(path, channel);
    }

    @Override
    public URI uri() {
        return path.toUri();
    }

    private static class FsyncWritableByteChannel implements WritableByteChannel {
        private final Path path;

        private final FileChannel delegate;

        private FsyncWritableByteChannel(Path path, FileChannel delegate) {
            this.path = path;
            this.delegate = delegate;
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            return delegate.write(src);
        }

        @Override
        public boolean isOpen() {
            return delegate.isOpen();
        }

        /**
         * Forces data and metadata first, then syncs the parent directory so the new file's
         * directory entry also survives a crash; the finally block closes the channel even if
         * either sync throws.
         */
        @Override
        public void close() throws IOException {
            try {
                if (delegate.isOpen()) {
                    delegate.force(true);
                }
                IgniteUtils.fsyncDir(path.getParent());
            } finally {
                delegate.close();
            }
        }
    }
}
