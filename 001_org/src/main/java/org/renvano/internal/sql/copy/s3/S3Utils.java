package org.renvano.internal.sql.copy.s3;

/**
 * Helpers of {@code s3://bucket/key} paths.
 */
public final class S3Utils {
    private static final String SCHEME = "s3://";

    private S3Utils() {
    }

    /**
     * Whether the path names an S3 object.
     *
     * @param path Path of a COPY command.
     * @return {@code true} for an {@code s3://} path.
     */
    public static boolean isS3Scheme(String path) {
        return path.regionMatches(true, 0, SCHEME, 0, SCHEME.length());
    }

    /**
     * Bucket of an S3 path.
     *
     * @param path {@code s3://bucket/key} path.
     * @return Bucket.
     */
    static String bucket(String path) {
        String rest = path.substring(SCHEME.length());
        int slash = rest.indexOf('/');

        return slash < 0 ? rest : rest.substring(0, slash);
    }

    /**
     * Key of an S3 path.
     *
     * @param path {@code s3://bucket/key} path.
     * @return Key.
     */
    static String key(String path) {
        String rest = path.substring(SCHEME.length());
        int slash = rest.indexOf('/');

        return slash < 0 ? "" : rest.substring(slash + 1);
    }
}
