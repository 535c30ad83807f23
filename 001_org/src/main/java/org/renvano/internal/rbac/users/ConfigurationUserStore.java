/*
 * Keeps users in a basic authentication provider of the security configuration. Reads look up the
 * first provider of basic type in the current value. Every change goes through changeUsers, which
 * edits that provider's user list inside one configuration change and hands back the chosen
 * OperationResult. Users are stored as password and encoding name under the username key, and
 * rebuilt into User objects on read.
 */
package org.renvano.internal.rbac.users;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite3.configuration.NamedListChange;
import org.apache.ignite3.configuration.NamedListView;
import org.apache.ignite3.internal.security.configuration.AuthenticationConfiguration;
import org.apache.ignite3.internal.security.configuration.BasicAuthenticationProviderChange;
import org.apache.ignite3.internal.security.configuration.BasicAuthenticationProviderView;
import org.apache.ignite3.internal.security.configuration.BasicUserChange;
import org.apache.ignite3.internal.security.configuration.BasicUserView;
import org.jetbrains.annotations.Nullable;
import org.renvano.internal.rbac.password.PasswordEncoding;

/**
 * User store over the first basic provider of the authentication configuration ({@value #DEFAULT_PROVIDER},
 * created with the first user, if there is none).
 */
public class ConfigurationUserStore implements UserStore {
    /** Name of the basic provider created when there is none. */
    static final String DEFAULT_PROVIDER = "default";

    private final AuthenticationConfiguration authentication;

    public ConfigurationUserStore(AuthenticationConfiguration authentication) {
        this.authentication = authentication;
    }

    @Override
    public CompletableFuture<OperationResult> putIfNotExists(String username, User user) {
        return changeUsers(users -> {
            // When the name exists, nothing is written and USER_EXISTS is returned.
            if (users.get(username) != null) {
                return OperationResult.USER_EXISTS;
            }
            // The username is the list key; fill writes only the password and the encoding.
            users.create(username, change -> fill(change, user));
            return OperationResult.SUCCESS;
        });
    }

    @Override
    public CompletableFuture<OperationResult> removeIfExists(String username) {
        return changeUsers(users -> {
            if (users.get(username) == null) {
                return OperationResult.USER_NOT_FOUND;
            }
            users.delete(username);
            return OperationResult.SUCCESS;
        });
    }

    @Override
    public CompletableFuture<OperationResult> updateIfExists(String username, Function<User, User> update) {
        return changeUsers(users -> {
            BasicUserView user = users.get(username);
            if (user == null) {
                return OperationResult.USER_NOT_FOUND;
            }
            // The function receives the stored user, and its whole result is written back. It must
            // carry over any fields it leaves unchanged, for example by starting from
            // User.builderFrom.
            User updated = update.apply(toUser(user));
            users.update(username, change -> fill(change, updated));
            return OperationResult.SUCCESS;
        });
    }

    @Override
    public CompletableFuture<User> get(String username) {
        // With no basic provider, or no such user, the future completes with null instead of
        // failing.
        BasicAuthenticationProviderView provider = basicProvider(authentication.value().providers());
        BasicUserView user = provider == null ? null : provider.users().get(username);
        return CompletableFuture.completedFuture(user == null ? null : toUser(user));
    }

    @Override
    public CompletableFuture<Collection<User>> getAll() {
        BasicAuthenticationProviderView provider = basicProvider(authentication.value().providers());
        return CompletableFuture.completedFuture(provider == null
                ? List.of()
                : provider.users().stream().map(ConfigurationUserStore::toUser).collect(Collectors.toList()));
    }

    /** Applies a change of the users that decides its own result, in one configuration change. */
    private CompletableFuture<OperationResult> changeUsers(
            Function<NamedListChange<BasicUserView, BasicUserChange>, OperationResult> change) {
        // The decision runs inside the configuration closure; its result is kept here and read
        // once the change completes.
        AtomicReference<OperationResult> result = new AtomicReference<>();
        return authentication.change(c -> c.changeProviders(providers -> {
            BasicAuthenticationProviderView provider = basicProvider(providers);
            // When no basic provider exists, the change targets DEFAULT_PROVIDER and
            // createOrUpdate creates it, so that change also creates the provider.
            providers.createOrUpdate(provider == null ? DEFAULT_PROVIDER : provider.name(),
                    p -> ((BasicAuthenticationProviderChange) p).changeUsers(users -> result.set(change.apply(users))));
        })).thenApply(v -> result.get());
    }

    private static @Nullable BasicAuthenticationProviderView basicProvider(NamedListView<?> providers) {
        // Takes the first basic provider in list order; providers of other types are skipped.
        return (BasicAuthenticationProviderView) providers.stream()
                .filter(BasicAuthenticationProviderView.class::isInstance)
                .findFirst()
                .orElse(null);
    }

    private static void fill(BasicUserChange change, User user) {
        // The encoding is stored by constant name so that toUser can parse it back with valueOf.
        change.changePassword(user.password()).changePasswordEncoding(user.passwordEncoding().name());
    }

    private static User toUser(BasicUserView user) {
        // valueOf throws IllegalArgumentException for a stored encoding name that matches no
        // PasswordEncoding constant.
        return User.builder()
                .username(user.username())
                .password(user.password())
                .passwordEncoding(PasswordEncoding.valueOf(user.passwordEncoding()))
                .build();
    }
}
