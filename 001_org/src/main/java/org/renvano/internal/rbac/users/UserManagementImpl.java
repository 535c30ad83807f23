/*
 * Puts user create, drop, read, list and update behind authorization by passing each store
 * operation as a callback to authorizer.authorizeThenCompose. Create, drop and list check a bare
 * Action, while find and update check a Privilege scoped to Selector.user(username). Create,
 * update and drop reject the system username before they touch the store. Create and update first
 * convert a plain-text password to the default encoding. The store's result codes are turned into
 * domain exceptions on the returned future.
 */
package org.renvano.internal.rbac.users;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.renvano.internal.rbac.authorization.Authorizer;
import org.renvano.internal.rbac.password.PasswordEncoder;
import org.renvano.internal.rbac.password.PasswordEncoderRegistry;
import org.renvano.internal.rbac.password.PasswordEncoding;
import org.renvano.internal.rbac.privileges.Action;
import org.renvano.internal.rbac.privileges.Privilege;
import org.renvano.internal.rbac.privileges.Selector;
import org.renvano.internal.rbac.users.exception.SystemUserModificationException;
import org.renvano.internal.rbac.users.exception.UserAlreadyExistsException;
import org.renvano.internal.rbac.users.exception.UserNotFoundException;
import org.renvano.internal.rbac.users.exception.UserUpdateException;

/**
 * The default implementation of the User's Management module.
 */
public class UserManagementImpl implements UserManagement {
    private final UserStore userStore;

    private final Authorizer authorizer;

    /**
     * Always the shared DEFAULT registry; the constructor does not take an encoder registry.
     */
    private final PasswordEncoderRegistry passwordEncoderRegistry = PasswordEncoderRegistry.DEFAULT;

    /**
     * The constructor.
     *
     * @param userStore {@link UserStore}.
     * @param authorizer {@link Authorizer}.
     */
    public UserManagementImpl(UserStore userStore, Authorizer authorizer) {
        this.userStore = userStore;
        this.authorizer = authorizer;
    }

    @Override
    public CompletableFuture<Void> createAsync(User user) {
        // CREATE_USER is checked without a selector, because the user being created has no
        // existing object to scope the check to.
        return authorizer.authorizeThenCompose(Action.CREATE_USER, () -> {
            checkSystemUserModification(user.username(), "System user can not be created.");

            // The encoding happens inside the callback, so a request that fails authorization or
            // the system-user check never reaches the encoder.
            User userWithEncodedPassword = encodePlainTextPasswordOfUser(user);
            return userStore.putIfNotExists(userWithEncodedPassword.username(), userWithEncodedPassword)
                    .thenAccept(res -> {
                        // Only SUCCESS completes normally; USER_EXISTS fails the future with
                        // UserAlreadyExistsException, and any other code fails it with
                        // IllegalStateException, each wrapped by thenAccept in a
                        // CompletionException.
                        switch (res) {
                            case SUCCESS:
                                return;
                            case USER_EXISTS:
                                throw new UserAlreadyExistsException(user.username());
                            default:
                                throw new IllegalStateException("Unexpected operation result: " + res);
                        }
                    });
        });
    }

    @Override
    public CompletableFuture<Void> dropByUsernameAsync(String username) {
        return authorizer.authorizeThenCompose(Action.DROP_USER, () -> {
            checkSystemUserModification(username, "System user can not be removed.");

            // USER_NOT_FOUND becomes UserNotFoundException, so dropping an absent user fails
            // rather than silently succeeding.
            return userStore.removeIfExists(username).thenAccept(res -> {
                switch (res) {
                    case SUCCESS:
                        return;
                    case USER_NOT_FOUND:
                        throw new UserNotFoundException(username);
                    default:
                        throw new IllegalStateException("Unexpected operation result: " + res);
                }
            });
        });
    }

    @Override
    public CompletableFuture<User> findByUsernameAsync(String username) {
        // This privilege is scoped to the one user, which lets the authorizer apply READ_USER's
        // self-action flag; findAllAsync checks the bare action instead.
        Privilege readUserPrivilege = Privilege.builder()
                .action(Action.READ_USER)
                .selector(Selector.user(username))
                .build();

        return authorizer.authorizeThenCompose(readUserPrivilege, () -> userStore.get(username).thenApply(user -> {
            // A null result from the store is the not-found case and becomes UserNotFoundException
            // instead of a null user.
            if (user == null) {
                throw new UserNotFoundException(username);
            }
            return user;
        }));
    }

    @Override
    public CompletableFuture<Collection<User>> findAllAsync() {
        return authorizer.authorizeThenCompose(Action.READ_USER, userStore::getAll);
    }

    @Override
    public CompletableFuture<Void> updateAsync(String username, User newUser) {
        // This check runs before authorization and returns a failed future rather than throwing,
        // so a rename attempt never reaches the authorizer or the store.
        if (!username.equals(newUser.username())) {
            return CompletableFuture.failedFuture(new UserUpdateException("Changing username is not allowed"));
        }

        Privilege editUserPrivilege = Privilege.builder()
                .action(Action.EDIT_USER)
                .selector(Selector.user(username))
                .build();

        return authorizer.authorizeThenCompose(editUserPrivilege, () -> {
            checkSystemUserModification(username, "System user can not be modified.");

            User userWithEncodedPassword = encodePlainTextPasswordOfUser(newUser);

            // The store applies the function to the stored user, so only the fields copied in
            // modifyUserFunction change and the stored user's other fields are kept.
            return userStore.updateIfExists(username, modifyUserFunction(userWithEncodedPassword)).thenAccept(res -> {
                switch (res) {
                    case SUCCESS:
                        return;
                    case USER_NOT_FOUND:
                        throw new UserNotFoundException(username);
                    default:
                        throw new IllegalStateException("Unexpected operation result: " + res);
                }
            });
        });
    }

    private static void checkSystemUserModification(String username, String errorMessage) {
        // The comparison ignores case, so "RENVANO-SYSTEM-USER" is rejected as well.
        if (username.equalsIgnoreCase("renvano-system-user")) {
            throw new SystemUserModificationException(errorMessage);
        }
    }

    private static Function<User, User> modifyUserFunction(User newUser) {
        // Starts from the stored user and overwrites username, password and passwordEncoding; the
        // username is unchanged in practice because updateAsync has already required it to match.
        return user -> User.builderFrom(user)
                .username(newUser.username())
                .password(newUser.password())
                .passwordEncoding(newUser.passwordEncoding())
                .build();
    }

    private User encodePlainTextPasswordOfUser(User user) {
        // Only PLAIN passwords are re-encoded. A user submitted as PLAIN with "secret" comes back
        // with the default encoding and passwordEncoder.encode("secret"), while any other encoding
        // is returned unchanged and its password is stored as given.
        if (user.passwordEncoding() == PasswordEncoding.PLAIN) {
            PasswordEncoding defaultPasswordEncoding = PasswordEncoding.getDefault();
            PasswordEncoder passwordEncoder = passwordEncoderRegistry.passwordEncoder(defaultPasswordEncoding);
            // replace plain-text password with one encoded by the default password encoder
            return User.builderFrom(user)
                    .passwordEncoding(defaultPasswordEncoding)
                    .password(passwordEncoder.encode(user.password()))
                    .build();
        }
        return user;
    }
}
