/*
 * Opens S3 objects as byte or character streams for COPY, building a separate S3 client from the
 * command's properties for each stream. A read stream wraps the object's content and closes its
 * client when it is closed. A write stream spools bytes into a temporary local file and uploads it
 * only when the stream is closed, with a client made at that moment. The reader and writer
 * variants add buffering and the charset named by the CSV charset property.
 */
package org.renvano.internal.sql.copy.s3;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.renvano.internal.sql.copy.csv.CsvProperties;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * Streams of S3 objects, through a client made from the properties of a COPY command: {@link #ENDPOINT},
 * {@link #REGION}, {@link #ACCESS_KEY_ID} with {@link #SECRET_ACCESS_KEY}, and {@link #PATH_STYLE_ACCESS}. Without
 * them, the AWS SDK's defaults apply. Checksums are sent only where an operation needs them, as S3-compatible servers
 * expect.
 */
public final class S3ClientFactory {
    /** URL of the S3 service, such as {@code http://127.0.0.1:9000} for a server on this machine. */
    public static final String ENDPOINT = "s3.endpoint";

    /** Region of the bucket. */
    public static final String REGION = "s3.region";

    /** Access key id. */
    public static final String ACCESS_KEY_ID = "s3.access-key-id";

    /** Secret access key. */
    public static final String SECRET_ACCESS_KEY = "s3.secret-access-key";

    /** Whether the bucket is named in the URL's path rather than in its host name ({@code true} for local servers). */
    public static final String PATH_STYLE_ACCESS = "s3.path-style-access";

    private S3ClientFactory() {
    }

    /**
     * Reader of an object's text in the charset of the properties.
     *
     * @param path {@code s3://bucket/key} path.
     * @param properties Properties of the COPY command.
     * @return Reader.
     */
    public static java.io.Reader getInputStreamReader(String path, Map<String, String> properties) {
        // The charset comes from the CSV charset property or its default, so a command without
        // that property still decodes with the default.
        return new BufferedReader(new InputStreamReader(getInputStream(path, properties), charset(properties)));
    }

    /**
     * Writer of an object's text in the charset of the properties; the object is stored when the writer is closed.
     *
     * @param path {@code s3://bucket/key} path.
     * @param properties Properties of the COPY command.
     * @return Writer.
     * @throws IOException If fails to create the local buffer file.
     */
    public static java.io.Writer getOutputStreamWriter(String path, Map<String, String> properties) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(getOutputStream(path, properties), charset(properties)));
    }

    /**
     * Stream of an object's bytes.
     *
     * @param path {@code s3://bucket/key} path.
     * @param properties Properties of the COPY command.
     * @return Stream.
     */
    public static InputStream getInputStream(String path, Map<String, String> properties) {
        // Each stream owns its own client, which must be closed together with the stream; the
        // wrapper below does that.
        S3Client client = client(properties);

        try {
            return new FilterInputStream(client.getObject(b -> b.bucket(S3Utils.bucket(path)).key(S3Utils.key(path)))) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        // Closing the stream always closes the client, even when closing the
                        // content fails.
                        client.close();
                    }
                }
            };
        } catch (RuntimeException e) {
            // If getObject throws, no stream exists to close the client later, so it is closed
            // here before rethrowing.
            client.close();
            throw e;
        }
    }

    /**
     * Stream of an object's bytes, kept in a local file until the stream is closed, then stored.
     *
     * @param path {@code s3://bucket/key} path.
     * @param properties Properties of the COPY command.
     * @return Stream.
     * @throws IOException If fails to create the local file.
     */
    public static OutputStream getOutputStream(String path, Map<String, String> properties) throws IOException {
        // The object is stored only on close, so all bytes are kept in this local file until then.
        Path file = Files.createTempFile("copy", ".s3");

        return new FilterOutputStream(Files.newOutputStream(file)) {
            // FilterOutputStream would otherwise write the array one byte at a time; this passes
            // it to the file stream whole.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // The client is made only at close and is closed by this try block after the
                // upload.
                try (S3Client client = client(properties)) {
                    // Closing the file stream first flushes it, so the file holds every byte
                    // before it is uploaded.
                    super.close();
                    client.putObject(b -> b.bucket(S3Utils.bucket(path)).key(S3Utils.key(path)), RequestBody.fromFile(file));
                } finally {
                    // The temporary file is removed whether or not the upload succeeded.
                    Files.deleteIfExists(file);
                }
            }
        };
    }

    /**
     * Client made from the properties.
     *
     * @param properties Properties of the COPY command.
     * @return Client.
     */
    public static S3Client client(Map<String, String> properties) {
        // Path style is on only when the property reads true, case ignored, so an absent property
        // gives virtual-host style; checksums are computed and validated only when an operation
        // requires them.
        S3ClientBuilder builder = S3Client.builder()
                .httpClientBuilder(UrlConnectionHttpClient.builder())
                .forcePathStyle(Boolean.parseBoolean(properties.get(PATH_STYLE_ACCESS)))
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);

        // Each setting is applied only when given; otherwise the SDK resolves endpoint, region and
        // credentials by its own defaults.
        if (properties.containsKey(ENDPOINT)) {
            builder.endpointOverride(URI.create(properties.get(ENDPOINT)));
        }
        if (properties.containsKey(REGION)) {
            builder.region(Region.of(properties.get(REGION)));
        }
        // Static credentials are used when the access key id is present, paired with the secret
        // read from its own property.
        if (properties.containsKey(ACCESS_KEY_ID)) {
            builder.credentialsProvider(StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(properties.get(ACCESS_KEY_ID), properties.get(SECRET_ACCESS_KEY))));
        }
        return builder.build();
    }

    private static Charset charset(Map<String, String> properties) {
        // Shared by reader and writer, so both directions follow the same charset rule.
        return Charset.forName(properties.getOrDefault(CsvProperties.CHARSET.key(), CsvProperties.CHARSET.defaultValue()));
    }
}
