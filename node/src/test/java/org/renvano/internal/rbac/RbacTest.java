/*
 * Builds an Rbac component over a security configuration registry and starts it. It then feeds the
 * registry a HOCON security section with the users admin and bob and a userAdmin role held only by
 * admin. Each test calls the UserManagement API inside UserContext.callAs, so the acting user is
 * set for that call, and joins the returned future. Events that Rbac emits are collected in a list
 * and checked for authorization success and failure types. Expected failures arrive as a
 * CompletionException whose cause is the RBAC exception.
 */
package org.renvano.internal.rbac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;
import org.apache.ignite3.internal.configuration.ConfigurationRegistry;
import org.apache.ignite3.internal.configuration.hocon.HoconConverter;
import org.apache.ignite3.internal.eventlog.api.Event;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.security.configuration.SecurityConfiguration;
import org.apache.ignite3.internal.security.configuration.SecurityConfigurationModule;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renvano.internal.rbac.authorization.AccessDeniedException;
import org.renvano.internal.rbac.authorization.UserContext;
import org.renvano.internal.rbac.password.PasswordEncoderRegistry;
import org.renvano.internal.rbac.password.PasswordEncoding;
import org.renvano.internal.rbac.privileges.Selector;
import org.renvano.internal.rbac.privileges.exception.IllegalPrivilegeSelectorException;
import org.renvano.internal.rbac.users.User;
import org.renvano.internal.rbac.users.UserManagement;
import org.renvano.internal.rbac.users.exception.SystemUserModificationException;
import org.renvano.internal.rbac.users.exception.UserAlreadyExistsException;
import org.renvano.internal.rbac.users.exception.UserUpdateException;

/** Users of the security configuration, managed through RBAC's authorization. */
class RbacTest {
    private static final UserContext ADMIN = new UserContext("admin", Set.of());

    private static final UserContext BOB = new UserContext("bob", Set.of());

    /**
     * Filled by the event sink handed to Rbac. JUnit makes a new instance for each test, so each
     * test starts with an empty list.
     */
    private final List<Event> events = new ArrayList<>();

    private UserManagement users;

    @BeforeEach
    void start() {
        ConfigurationRegistry registry = new ConfigurationRegistry(List.of(new SecurityConfigurationModule()));
        Rbac rbac = new Rbac(registry.getConfiguration(SecurityConfiguration.KEY), events::add);
        // Rbac is started before initializeWith supplies the configuration, and the tests expect
        // it to act on the values applied afterwards.
        rbac.startAsync(new ComponentContext()).join();
        registry.initializeWith(HoconConverter.hoconSource(ConfigFactory.parseString("security {\n"
                + "  enabled = true\n"
                + "  authentication.providers.default.users { admin.password = a, bob.password = b }\n"
                + "  authorization.roles.userAdmin {\n"
                + "    users = [admin]\n"
                + "    privileges { c.action = CREATE_USER, r.action = READ_USER, e.action = EDIT_USER, d.action = DROP_USER }\n"
                + "  }\n"
                + "}").root()));
        users = rbac.userManagement();
    }

    @Test
    void usersAreCreatedWithEncodedPasswordsUpdatedAndDropped() {
        // carol is submitted with a PLAIN password. The stored copy must come back BCRYPT-encoded
        // and must still match "secret" under the default encoder.
        as(ADMIN, () -> users.createAsync(plain("carol", "secret")));
        User stored = as(ADMIN, () -> users.findByUsernameAsync("carol"));
        assertEquals(PasswordEncoding.BCRYPT, stored.passwordEncoding());
        assertTrue(PasswordEncoderRegistry.DEFAULT.getDefault().match("secret", stored.password()));

        // An updated password is encoded the same way, so only "other" matches afterwards.
        as(ADMIN, () -> users.updateAsync("carol", plain("carol", "other")));
        assertTrue(PasswordEncoderRegistry.DEFAULT.getDefault().match("other",
                as(ADMIN, () -> users.findByUsernameAsync("carol")).password()));
        as(ADMIN, () -> users.dropByUsernameAsync("carol"));
        // Once carol is dropped, only the two configured users, admin and bob, remain.
        assertEquals(2, as(ADMIN, users::findAllAsync).size());
        // The first recorded event is the success of admin's first authorized call.
        assertEquals("USER_AUTHORIZATION_SUCCESS", events.get(0).type());
    }

    @Test
    void userRulesAreKept() {
        // bob already exists in the configuration. RENVANO-SYSTEM-USER is refused as a system
        // user. An update whose body carries a different username than the one addressed is
        // refused.
        assertFails(UserAlreadyExistsException.class, ADMIN, () -> users.createAsync(plain("bob", "x")));
        assertFails(SystemUserModificationException.class, ADMIN, () -> users.createAsync(plain("RENVANO-SYSTEM-USER", "x")));
        assertFails(UserUpdateException.class, ADMIN, () -> users.updateAsync("bob", plain("bobby", "x")));
    }

    @Test
    void aUserActsOnItselfOnlyWhereTheActionAllowsIt() {
        // bob may read his own user but not admin's, and he may not drop himself even though it is
        // his own user.
        assertEquals("bob", as(BOB, () -> users.findByUsernameAsync("bob")).username());
        assertFails(AccessDeniedException.class, BOB, () -> users.findByUsernameAsync("admin"));
        assertFails(AccessDeniedException.class, BOB, () -> users.dropByUsernameAsync("bob"));
        // A null user context means no signed-in user, and listing is refused for it. The last
        // event recorded is this refusal.
        assertFails(AccessDeniedException.class, null, users::findAllAsync);
        assertEquals("USER_AUTHORIZATION_FAILURE", events.get(events.size() - 1).type());
    }

    @Test
    void selectorsMissingANameAreRefused() {
        // Both selector factories throw at once when the name they need is null.
        assertThrows(IllegalPrivilegeSelectorException.class, () -> Selector.table(null, "T"));
        assertThrows(IllegalPrivilegeSelectorException.class, () -> Selector.user(null));
    }

    private static User plain(String name, String password) {
        return User.builder().username(name).password(password).passwordEncoding(PasswordEncoding.PLAIN).build();
    }

    /**
     * Runs the call with the user as the acting context and waits for the result. A failed future
     * comes out of join as a CompletionException.
     */
    private static <T> T as(UserContext user, Supplier<CompletableFuture<T>> call) {
        return UserContext.callAs(user, call).join();
    }

    /**
     * Asserts that join throws a CompletionException and that its direct cause is an instance of
     * expected.
     */
    private static void assertFails(Class<? extends Throwable> expected, UserContext user,
            Supplier<CompletableFuture<?>> call) {
        CompletionException e = assertThrows(CompletionException.class, () -> UserContext.callAs(user, call).join());
        assertInstanceOf(expected, e.getCause());
    }
}
