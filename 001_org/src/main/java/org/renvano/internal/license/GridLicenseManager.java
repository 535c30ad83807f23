/*
 * Holds the cluster's current license and enforces its expiry. The constructor builds a
 * configuration listener that parses each new license text, checks its signature and topology
 * limits, stores it, and then fires LICENSE_APPLIED with the parsed object for event listeners; a
 * rejected license is logged and the previous one kept. startAsync registers that listener and
 * schedules a daily expiry check aligned to the next midnight, which stops the cluster once the
 * expiration date has passed. stopAsync undoes both steps. The stored license starts empty until a
 * valid one arrives.
 */
package org.renvano.internal.license;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.ignite3.configuration.notifications.ConfigurationListener;
import org.apache.ignite3.internal.cluster.management.ClusterStopper;
import org.apache.ignite3.internal.cluster.management.topology.LogicalTopology;
import org.apache.ignite3.internal.event.AbstractEventProducer;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.manager.IgniteComponent;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.license.configuration.LicenseConfiguration;
import org.renvano.internal.license.configuration.LicenseView;
import org.renvano.internal.license.event.LicenseEvent;
import org.renvano.internal.license.event.LicenseEventParameters;
import org.renvano.internal.license.event.LicenseUpdateEventParameters;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Settings and Licenses Manager.
 */
public class GridLicenseManager extends AbstractEventProducer<LicenseEvent, LicenseEventParameters>
        implements IgniteComponent {
    /** Logger. */
    private static final IgniteLogger LOG = Loggers.forClass(GridLicenseManager.class);

    /** Current license object.  */
    private volatile Config currentLicenseObj = ConfigFactory.empty();

    /** License configuration. */
    private final LicenseConfiguration licenseConfiguration;

    /** Listener applying license configuration changes. */
    private final ConfigurationListener<LicenseView> licenseConfigurationListener;

    /** Used to stop the cluster when the license is expired. */
    private final ClusterStopper clusterStopper;

    /** Future of the periodic license expiration check. */
    @Nullable
    private volatile ScheduledFuture<?> checkLicenseExpirationTaskFuture;

    /** Executor running the license expiration check. */
    private final ScheduledExecutorService scheduledExecutor;

    /**
     * The logical topology is only captured by the listener and read each time a new license
     * arrives, so limits are checked against the nodes present at that moment.
     */
    public GridLicenseManager(
            LicenseConfiguration licenseConfiguration,
            LogicalTopology logicalTopology,
            ClusterStopper clusterStopper,
            ScheduledExecutorService scheduledExecutor
    ) {
        this.licenseConfiguration = licenseConfiguration;
        this.clusterStopper = clusterStopper;
        this.scheduledExecutor = scheduledExecutor;

        // License validator.
        LicenseValidator licenseValidator = new LicenseValidator();

        // Runs on every change of the license configuration; the returned future completes after
        // event listeners are notified, or at once when the license is rejected.
        licenseConfigurationListener = ctx -> {
            LicenseView view = ctx.newValue();

            try {
                LOG.debug("Applying a new license.");

                // A HOCON parse failure throws and falls to the catch below, leaving the stored
                // license unchanged.
                Config licenseObj = ConfigFactory.parseString(view.content());

                // Throws if the license is empty, its signature does not match, or the current
                // topology exceeds any limit; the new object is stored only after this passes.
                licenseValidator.verify(licenseObj, view.signature(), logicalTopology.getLogicalTopology().nodes());

                // Volatile write, so the daily expiry task reads the newest license without
                // locking.
                currentLicenseObj = licenseObj;

                LOG.debug("License applied.");

                // The validated object travels with the event, so listeners receive exactly the
                // license stored here.
                return fireEvent(LicenseEvent.LICENSE_APPLIED, LicenseUpdateEventParameters.applied(licenseObj));
            } catch (Exception exception) {
                // Every exception type is caught, so the listener completes normally even for a
                // bad license.
                LOG.error("License rejected. Leaving the old license", exception);

                // Skip license update on exception.
                return CompletableFutures.nullCompletedFuture();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        // The listener is registered before the expiry task is scheduled; stopAsync removes both.
        licenseConfiguration.listen(licenseConfigurationListener);

        // Example: started at 22:30, the first check runs after about 5400 seconds, at midnight,
        // and then every 86400 seconds.
        checkLicenseExpirationTaskFuture = scheduledExecutor.scheduleAtFixedRate(
                () -> {
                    // Reads the license stored by the configuration listener and takes today's
                    // date afresh on each run.
                    LicenseViolationInfo licenseViolationInfoHolder = verifyLicenseExpiration(LocalDate.now());

                    if (!licenseViolationInfoHolder.getErrorMessages().isEmpty()) {
                        LOG.error(licenseViolationInfoHolder.formatViolationMessage());

                        // Only an expired date reaches here, because verifyLicenseExpiration adds
                        // error messages only in that case; the near-expiry warning is just
                        // logged.
                        clusterStopper.stopCluster("License is expired.");
                    }
                },
                getDelayToNextDay(),
                TimeUnit.DAYS.toSeconds(1),
                TimeUnit.SECONDS
        );

        return CompletableFutures.nullCompletedFuture();
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        // Stops reacting to license changes before cancelling the expiry task.
        licenseConfiguration.stopListen(licenseConfigurationListener);

        // Read once into a local so the null check and the cancel act on the same volatile value.
        ScheduledFuture<?> licenseExpirationTaskFuture = checkLicenseExpirationTaskFuture;

        if (licenseExpirationTaskFuture != null) {
            // A check already running is left to finish; only later runs are cancelled.
            licenseExpirationTaskFuture.cancel(false /*mayInterruptWhileRunning*/);
        }

        return CompletableFutures.nullCompletedFuture();
    }

    /**
     * Validates license expiration date, if expired - returns corresponding message.
     *
     * @return Error message if license is expired.
     */
    @VisibleForTesting
    LicenseViolationInfo verifyLicenseExpiration(LocalDate currentDate) {
        LicenseViolationInfo licenseViolationInfoHolder = new LicenseViolationInfo();

        // Converts the EXPIRE_DATE field of the stored license into a date.
        LocalDate expirationDate = LicenseUtils.toDate(this.currentLicenseObj, LicenseField.EXPIRE_DATE);
        assert expirationDate != null;

        // On the expiration day itself isAfter is false, so the license counts as expired only
        // from the following day.
        if (currentDate.isAfter(expirationDate)) {
            licenseViolationInfoHolder.addErrorMessage(
                    String.format("License is expired. Expiration date: \"%s\"", expirationDate));
        } else {
            // Notify the administrator if the license expires within 3 months
            Duration tillExpiration = Duration.between(currentDate.atStartOfDay(), expirationDate.atStartOfDay());
            // Whole days from midnight to midnight: an expiration exactly 90 days ahead still
            // warns, 91 days ahead does not. A warning leaves the returned holder empty.
            if (tillExpiration.compareTo(Duration.ofDays(90)) <= 0) {
                LOG.warn("License is going to expire soon. Expiration date: \"{}\"", expirationDate);
            }
        }

        return licenseViolationInfoHolder;
    }

    /** Returns the number of seconds until the start of the next day. */
    private long getDelayToNextDay() {
        LocalDate nextDay = LocalDate.now().plusDays(1);
        // Measured from now to midnight of tomorrow and truncated to whole seconds; at 23:59:30
        // the delay is 30 seconds.
        Duration delay = Duration.between(LocalDateTime.now(), nextDay.atStartOfDay());
        return delay.toSeconds();
    }
}
