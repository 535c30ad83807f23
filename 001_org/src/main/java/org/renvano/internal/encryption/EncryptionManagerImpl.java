/*
 * Holds the node's key providers built from the encryption configuration and uses them to wrap and
 * unwrap data encryption keys. All settings live in one immutable InternalState behind a volatile
 * field. A configuration change builds a new state and swaps it in, while each reader takes a
 * single snapshot. encryptDataKey tags the wrapped key with the active provider's identifier and
 * key identifier, and decryptDataKey reads those tags back to pick a provider from the configured
 * map. Key encryption key events from the factory are published through the inherited event
 * producer.
 */
package org.renvano.internal.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.ignite3.configuration.NamedListView;
import org.apache.ignite3.configuration.notifications.ConfigurationListener;
import org.apache.ignite3.internal.event.AbstractEventProducer;
import org.apache.ignite3.internal.failure.FailureContext;
import org.apache.ignite3.internal.failure.FailureProcessor;
import org.apache.ignite3.internal.failure.FailureType;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.encryption.configuration.EncryptionConfiguration;
import org.renvano.internal.encryption.configuration.EncryptionView;
import org.renvano.internal.encryption.event.EncryptionEvent;
import org.renvano.internal.encryption.event.EncryptionEventParameters;
import org.renvano.internal.encryption.event.KeyEncryptionKeyEventFactory;
import org.renvano.internal.encryption.provider.DataEncryptionKey;
import org.renvano.internal.encryption.provider.KeyProvider;
import org.renvano.internal.encryption.provider.KeyProviderFactory;
import org.renvano.internal.encryption.provider.configuration.KeyProviderView;
import org.renvano.internal.encryption.utils.KeyProviderValidationUtils;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class EncryptionManagerImpl extends AbstractEventProducer<EncryptionEvent, EncryptionEventParameters>
        implements EncryptionManager {
    private static final IgniteLogger LOG = Loggers.forClass(EncryptionManagerImpl.class);

    /**
     * The identity of this object marks that no refresh has succeeded yet, and
     * refreshConfiguration checks it to decide whether a failure is fatal.
     */
    private static final InternalState INITIAL_STATE = new InternalState(
            false,
            Collections.emptyMap(),
            null
    );
    private final EncryptionConfiguration encryptionConfiguration;
    private final FailureProcessor failureProcessor;
    private final ConfigurationListener<EncryptionView> encryptionConfigurationListener;
    private final KeyEncryptionKeyEventFactory keyEncryptionKeyEventFactory;
    /**
     * The state is replaced as a whole and never mutated, so a reader that copies it once sees the
     * enabled flag, the providers and the active provider from the same configuration.
     */
    private volatile InternalState state;

    public EncryptionManagerImpl(EncryptionConfiguration encryptionConfiguration, FailureProcessor failureProcessor) {
        this.state = INITIAL_STATE;
        this.encryptionConfiguration = encryptionConfiguration;
        this.failureProcessor = failureProcessor;
        // Applies each new value of the encryption configuration in the same way the vault
        // component applies stored or initial configs.
        this.encryptionConfigurationListener = ctx -> {
            refreshConfiguration(ctx.newValue());

            return CompletableFutures.nullCompletedFuture();
        };
        // Events built by the factory are fired through this producer, each under the type that
        // its parameters report.
        this.keyEncryptionKeyEventFactory = new KeyEncryptionKeyEventFactory(this::fireEvent);
    }

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        encryptionConfiguration.listen(encryptionConfigurationListener);
        encryptionConfiguration.listen(keyEncryptionKeyEventFactory);

        return CompletableFutures.nullCompletedFuture();
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        // Listeners are removed in the reverse order of their registration.
        encryptionConfiguration.stopListen(keyEncryptionKeyEventFactory);
        encryptionConfiguration.stopListen(encryptionConfigurationListener);

        return CompletableFutures.nullCompletedFuture();
    }

    /**
     * A null or disabled view yields an empty, disabled state. This still counts as a successful
     * refresh, so any later failure is no longer fatal.
     */
    public void refreshConfiguration(@Nullable EncryptionView view) {
        try {
            if (view != null && view.enabled()) {
                Map<String, KeyProvider> providers = providersFromView(view);

                state = new InternalState(
                        true,
                        providers,
                        providers.get(KeyProviderValidationUtils.normalizeProviderName(view.activeProvider()))
                );

                LOG.info("Master key successfully changed");
            } else {
                state = new InternalState(
                        false,
                        Collections.emptyMap(),
                        null
                );
            }
        } catch (Exception exception) {
            // Until one refresh has succeeded there are no settings to fall back on, so the
            // failure is reported as critical and rethrown to the caller, such as the vault
            // component's init.
            if (state == INITIAL_STATE) {
                LOG.error("Failed to initialize key provider settings.", exception);
                failureProcessor.process(new FailureContext(FailureType.CRITICAL_ERROR, exception));

                throw exception;
            }

            // A later failure keeps the previous state, because the assignment never ran.
            LOG.error("Couldn't refresh key providers. Leaving the old settings", exception);
        }
    }

    private static Map<String, KeyProvider> providersFromView(EncryptionView view) {
        NamedListView<? extends KeyProviderView> providers = view.providers();

        // Keys are normalized provider names. Collectors.toMap throws IllegalStateException if two
        // names normalize to the same key, and the caller's catch handles that like any other
        // failure to create a provider.
        return providers.stream().collect(Collectors.toMap(
                providerView -> KeyProviderValidationUtils.normalizeProviderName(providerView.name()),
                KeyProviderFactory::createFromConfiguration
        ));
    }

    @Override
    public boolean encryptionEnabled() {
        return state.encryptionEnabled;
    }

    @TestOnly
    void encryptionEnabled(boolean encryptionEnabled) {
        // Copies the other two fields from one snapshot, so only the flag changes.
        InternalState state0 = state;

        state = new InternalState(
                encryptionEnabled,
                state0.providers,
                state0.activeProvider
        );
    }

    @Override
    public byte[] encryptDataKey(DataEncryptionKey key) {
        // One snapshot keeps the enabled check and the provider use consistent if a refresh runs
        // concurrently.
        InternalState state0 = state;

        assert state0.encryptionEnabled;

        KeyProvider activeProvider = state0.activeProvider;
        assert activeProvider != null;

        byte[] encDataKey = activeProvider.encryptKey(key);
        byte[] encProviderName = activeProvider.getProviderIdentifier().getBytes(StandardCharsets.UTF_8);
        byte[] encKeyIdentifier = activeProvider.getActiveKeyIdentifier().getBytes(StandardCharsets.UTF_8);

        // The layout is a 4-byte length, the wrapped key, a 4-byte length, the provider identifier
        // in UTF-8, and then the key identifier, which needs no length because it runs to the end.
        // For example, a 32-byte wrapped key, a 6-byte identifier and a 4-byte key identifier give
        // 4 + 32 + 4 + 6 + 4 = 50 bytes.
        ByteBuffer res = ByteBuffer.allocate(
                4 + encDataKey.length +
                4 + encProviderName.length +
                encKeyIdentifier.length
        );

        res.putInt(encDataKey.length);
        res.put(encDataKey);

        res.putInt(encProviderName.length);
        res.put(encProviderName);

        res.put(encKeyIdentifier);

        return res.array();
    }

    @Override
    public DataEncryptionKey decryptDataKey(byte[] data) {
        InternalState state0 = state;

        assert state0.encryptionEnabled;

        ByteBuffer buf = ByteBuffer.wrap(data);

        // Fields are read in the order encryptDataKey wrote them. A truncated array makes the
        // ByteBuffer reads throw BufferUnderflowException, and a negative length makes the array
        // allocation throw NegativeArraySizeException.
        int dataKeyLen = buf.getInt();
        byte[] encDataKey = new byte[dataKeyLen];
        buf.get(encDataKey);

        int providerNameLen = buf.getInt();
        byte[] encProviderName = new byte[providerNameLen];
        buf.get(encProviderName);

        // Everything left after the provider name is the key identifier.
        byte[] encKeyIdentifier = new byte[buf.remaining()];
        buf.get(encKeyIdentifier);

        String providerName = new String(encProviderName, StandardCharsets.UTF_8);

        // An identifier with no configured provider raises KeyProviderNotFoundException.
        KeyProvider provider = state0.providers.get(providerName);

        if (provider == null) {
            throw new KeyProviderNotFoundException(providerName);
        }

        // The chosen provider unwraps the key using the key identifier that was recorded with it.
        return provider.decryptKey(encDataKey, new String(encKeyIdentifier, StandardCharsets.UTF_8));
    }

    @TestOnly
    Map<String, KeyProvider> providers() {
        return Collections.unmodifiableMap(state.providers);
    }

    private CompletableFuture<Void> fireEvent(EncryptionEventParameters parameters) {
        return fireEvent(parameters.type(), parameters);
    }

    /**
     * Immutable snapshot of the settings from the last refresh that completed without an
     * exception.
     */
    private static class InternalState {
        private final boolean encryptionEnabled;
        private final Map<String, KeyProvider> providers;
        @Nullable
        private final KeyProvider activeProvider;

        private InternalState(
                boolean encryptionEnabled,
                Map<String, KeyProvider> providers,
                @Nullable KeyProvider activeProvider
        ) {
            this.encryptionEnabled = encryptionEnabled;
            this.providers = providers;
            this.activeProvider = activeProvider;
        }
    }
}
