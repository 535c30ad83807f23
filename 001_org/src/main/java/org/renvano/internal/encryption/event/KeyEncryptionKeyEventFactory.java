/*
 * Listens to encryption configuration updates and turns each into either nothing or one key-change
 * event. It reduces the old and new views to lists of the settings that decide the active key and
 * calls the given callback only when the two lists differ. The callback's future becomes the
 * listener's result.
 */
package org.renvano.internal.encryption.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.ignite3.configuration.notifications.ConfigurationListener;
import org.apache.ignite3.configuration.notifications.ConfigurationNotificationEvent;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.encryption.configuration.EncryptionView;
import org.renvano.internal.encryption.provider.configuration.KeyProviderView;
import org.renvano.internal.encryption.provider.keystore.KeyStoreKeyProviderView;
import org.renvano.internal.encryption.provider.secret.SecretPhraseKeyProviderView;
import org.renvano.internal.encryption.utils.KeyProviderValidationUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Fires {@link EncryptionEvent#KEY_ENCRYPTION_KEY_CHANGED} when a configuration change gives the active key
 * another value: another active provider, or other settings of the active provider's key.
 */
public class KeyEncryptionKeyEventFactory implements ConfigurationListener<EncryptionView> {
    /**
     * Receives the event parameters and returns the future of delivering them.
     */
    private final Function<EncryptionEventParameters, CompletableFuture<Void>> fireEvent;

    public KeyEncryptionKeyEventFactory(Function<EncryptionEventParameters, CompletableFuture<Void>> fireEvent) {
        this.fireEvent = fireEvent;
    }

    @Override
    public CompletableFuture<?> onUpdate(ConfigurationNotificationEvent<EncryptionView> ctx) {
        // Two nulls count as equal, so encryption that stays off fires nothing; turning it on with
        // a known provider, or off, pairs null with a list and fires.
        if (Objects.equals(activeKey(ctx.oldValue()), activeKey(ctx.newValue()))) {
            return CompletableFutures.nullCompletedFuture();
        }

        return fireEvent.apply(() -> EncryptionEvent.KEY_ENCRYPTION_KEY_CHANGED);
    }

    /** The settings that make the active key, or null when there is none. */
    private static @Nullable List<String> activeKey(@Nullable EncryptionView view) {
        // A null or disabled view has no active key.
        if (view == null || !view.enabled()) {
            return null;
        }

        // Names are compared after trimming and lower-casing, so an active name " Main " picks the
        // provider named "MAIN"; a null active name matches none and gives null.
        String active = KeyProviderValidationUtils.normalizeProviderName(view.activeProvider());
        KeyProviderView provider = view.providers().stream()
                .filter(p -> KeyProviderValidationUtils.normalizeProviderName(p.name()).equals(active))
                .findFirst()
                .orElse(null);

        if (provider instanceof SecretPhraseKeyProviderView) {
            return List.of(active, String.valueOf(((SecretPhraseKeyProviderView) provider).secret()));
        } else if (provider instanceof KeyStoreKeyProviderView) {
            KeyStoreKeyProviderView keyStore = (KeyStoreKeyProviderView) provider;

            // The list holds what changes the key: for a key store, its path and alias, so
            // changing only its password gives an equal list and no event.
            return List.of(active, String.valueOf(keyStore.path()), String.valueOf(keyStore.alias()));
        }

        return null;
    }
}
