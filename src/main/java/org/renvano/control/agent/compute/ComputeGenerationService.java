/*
 * Generates synthetic compute load as an Ignite service. Ignite calls the constructor, then init
 * (which creates two schedulers), then execute, and later cancel (which stops both schedulers).
 * execute schedules a generation run at a fixed rate. Each run tops up the local node's
 * waiting-job count toward a peak by submitting tasks that rotate through five task types; those
 * types differ in the session attributes they set and in whether their jobs throw. A task maps one
 * job to every node; each job sleeps for a random timeout before finishing, and CancelTask futures
 * are cancelled at half that timeout.
 */
package org.renvano.control.agent.compute;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteException;
import org.apache.ignite.IgniteLogger;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.cluster.ClusterTopologyException;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.ComputeJobAdapter;
import org.apache.ignite.compute.ComputeJobResult;
import org.apache.ignite.compute.ComputeJobResultPolicy;
import org.apache.ignite.compute.ComputeTaskAdapter;
import org.apache.ignite.compute.ComputeTaskFuture;
import org.apache.ignite.compute.ComputeTaskSession;
import org.apache.ignite.compute.ComputeTaskSessionFullSupport;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.apache.ignite.resources.IgniteInstanceResource;
import org.apache.ignite.resources.LoggerResource;
import org.apache.ignite.resources.TaskSessionResource;
import org.apache.ignite.services.Service;
import org.apache.ignite.services.ServiceContext;
import org.jetbrains.annotations.Nullable;

/**
 * The ignite and log fields are injected by Ignite on deployment, not by the constructor, so they
 * can be used from init onward.
 */
public class ComputeGenerationService implements Service {

    /** Compute load service period. */
    private long tasksGenerationPeriod = 100;

    /** Max amount of task that should be started per one period. */
    private int tasksAmountPerPeriod = 100;

   /** Peak amount of tasks. */
    public int tasksPeakAmount = 10_000;

    /** Max timeout within which execution of task will be finished. */
    private long tasksMaxTimeout = TimeUnit.SECONDS.toMillis(3);

    /** Max timeout within which service will be worked. */
    private long serviceMaxTimeout = TimeUnit.MINUTES.toMillis(60);

    /** Tasks with following classes were used in service. */
    private static final List<Class<? extends TimeoutTask>> TASK_CLASSES =
        Arrays.asList(SuccessTask.class, FailTask.class, CancelTask.class, LiteTask.class, FailLiteTask.class);

    /** Max time when service will be working. */
    private static long endTime;

    /** Executor for task generation. */
    private ScheduledExecutorService threadExec;

    /** Executor for task cancel. */
    private ScheduledExecutorService cancelTaskExec;

    /** Ignite instance. */
    @IgniteInstanceResource
    private Ignite ignite;

    /** Logger. */
    @LoggerResource
    private IgniteLogger log;

    /**
     * @param arg Service configuration arguments.
     */
    public ComputeGenerationService(Map<String, Object> arg) {
        // A null or empty map keeps every default.
        if (F.isEmpty(arg))
            return;

        // Each value must be boxed exactly as cast (Long or Integer), or the cast throws
        // ClassCastException; an absent key keeps the default.
        tasksGenerationPeriod = (long)arg.getOrDefault("TASK_GENERATION_PERIOD", tasksGenerationPeriod);
        tasksAmountPerPeriod = (int)arg.getOrDefault("TASKS_AMOUNT_PER_PERIOD", tasksAmountPerPeriod);
        tasksPeakAmount = (int)arg.getOrDefault("TASKS_PEAK_AMOUNT", tasksPeakAmount);
        tasksMaxTimeout = (long)arg.getOrDefault("TASKS_MAX_TIMEOUT", tasksMaxTimeout);
        serviceMaxTimeout = (long)arg.getOrDefault("TASKS_SERVICE_MAX_TIMEOUT", serviceMaxTimeout);
    }

    /** {@inheritDoc} */
    @Override public void init(ServiceContext ctx) {
        if (log.isInfoEnabled())
            log.info("Service was initialized: " + ctx.name());

        // Ten generation threads, though at a fixed rate one schedule never overlaps its own runs.
        threadExec = Executors.newScheduledThreadPool(10);

        // Used only to fire delayed cancels of CancelTask futures.
        cancelTaskExec = Executors.newScheduledThreadPool(2);
    }

    /** {@inheritDoc} */
    @Override public void cancel(ServiceContext ctx) {
        // shutdownNow interrupts running generation and pending cancels; passing null means
        // nothing is logged.
        U.shutdownNow(ComputeGenerationService.class, threadExec, null);

        U.shutdownNow(ComputeGenerationService.class, cancelTaskExec, null);

        if (log.isInfoEnabled())
            log.info("Service was cancelled: " + ctx.name());
    }

    /** {@inheritDoc} */
    @Override public void execute(ServiceContext ctx) {
        log.info("Executing compute load service: " + ctx.name());

        // endTime is static, so every instance in the JVM shares it and the latest execute call
        // sets it.
        endTime = System.currentTimeMillis() + serviceMaxTimeout;

        // Start compute
        threadExec.scheduleAtFixedRate(() -> startTasksIfNeeded(ignite), 0, tasksGenerationPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * @param ignite Ignite instance.
     */
    private void startTasksIfNeeded(Ignite ignite) {
        // shutdown stops later periodic runs, but this run still goes on to start its tasks below.
        if (System.currentTimeMillis() > endTime)
            // Stop compute load
            threadExec.shutdown();

        // Only the local node's metric is read, not a cluster-wide total.
        int waitingJobsCnt = ignite.cluster().node().metrics().getCurrentWaitingJobs();

        if (waitingJobsCnt < tasksPeakAmount) {
            // Starts the smaller of the room left under the peak and the per-period limit. With
            // peak 10000 and 9950 waiting, 50 tasks start (10 of each class, since i modulo 5
            // picks the class); with 0 waiting, 100 start (20 of each).
            for (int i = 0; i < Integer.min(tasksPeakAmount - waitingJobsCnt, tasksAmountPerPeriod); i++)
                startTask(TASK_CLASSES.get(i % TASK_CLASSES.size()), ignite);
        }
    }

    /**
     * @param <T> Timeout Task.
     * @param ignite Ignite instance.
     */
    private <T extends TimeoutTask> void startTask(Class<T> taskCls, Ignite ignite) {
        // Picks a value in [0, tasksMaxTimeout), so tasksMaxTimeout must be positive; the default
        // gives 0 to 2999 ms.
        long timeout = ThreadLocalRandom.current().nextLong(tasksMaxTimeout);

        // Slot 0 holds the Long timeout read by each job, and slot 1 holds the Integer peak that
        // map casts back.
        ComputeTaskFuture<Void> fut = ignite.compute().executeAsync(taskCls, new Object[]{timeout, tasksPeakAmount});

        // Set cancel timeout to some tasks.
        if (CancelTask.class.isAssignableFrom(taskCls))
            cancelTaskExec.schedule(fut::cancel, timeout / 2, TimeUnit.MILLISECONDS);
    }


//
// Tasks
//

    /** Task which will be finished successfully. */
    @ComputeTaskSessionFullSupport
    public static class SuccessTask extends TimeoutTask {
        /**
         * Set success attribute.
         */
        @Override void createAttributes(ComputeTaskSession ses, Integer tasksPeakAmount) {
            super.createAttributes(ses, tasksPeakAmount);

            ses.setAttribute("success", true);
        }
    }

    /** Task which will be finished with fail. */
    @ComputeTaskSessionFullSupport
    public static class FailTask extends TimeoutTask {
        /**
         * Set fail attribute.
         */
        @Override void createAttributes(ComputeTaskSession ses, Integer tasksPeakAmount) {
            super.createAttributes(ses, tasksPeakAmount);

            ses.setAttribute("fail", true);
        }

        /** {@inheritDoc} */
        @Override void doOnNode() {
            throw new UnsupportedOperationException("The job failed to finish");
        }
    }

    /** Task which will be cancelled. */
    @ComputeTaskSessionFullSupport
    public static class CancelTask extends TimeoutTask {
        /**
         * Set cancel attribute.
         */
        @Override void createAttributes(ComputeTaskSession ses, Integer tasksPeakAmount) {
            super.createAttributes(ses, tasksPeakAmount);

            ses.setAttribute("cancel", true);
        }
    }

    /** Tasks without attributes. */
    public static class LiteTask extends TimeoutTask {
        /**
         * No attributes.
         */
        @Override void createAttributes(ComputeTaskSession ses, Integer tasksPeakAmount) {
        }
    }

    /** Tasks without attributes and which will be finished with error. */
    public static class FailLiteTask extends TimeoutTask {
        /** {@inheritDoc} */
        @Override void doOnNode() {
            throw new UnsupportedOperationException("The job failed to finish");
        }

        /**
         * No attributes.
         */
        @Override void createAttributes(ComputeTaskSession ses, Integer tasksPeakAmount) {

        }
    }

    /** Base class for tasks which will sleep for some presented time. */
    abstract static class TimeoutTask extends ComputeTaskAdapter<Object[], Void> {
        /** Random generator. */
        private static final Random RND = new Random();
        /**
         * Task session.
         */
        @TaskSessionResource
        private transient ComputeTaskSession ses;


        /** {@inheritDoc} */
        @Override public final Map<? extends ComputeJob, ClusterNode> map(List<ClusterNode> subgrid, Object[] arg)
        throws IgniteException {
            // Session attributes are set once per task, before any job is created.
            createAttributes(ses, (Integer)arg[1]);

            // Builds one job per node in the subgrid and maps it to that node. Each anonymous job
            // is a distinct key, so toMap never meets a duplicate; an empty subgrid yields no
            // jobs.
            return subgrid.stream().collect(Collectors.toMap(node -> new ComputeJobAdapter(arg) {
                /**
                 * Task session.
                 */
                @TaskSessionResource
                private transient ComputeTaskSession ses;

                /** {@inheritDoc} */
                @Override public Void execute() {
                    // The job reads back the timeout from slot 0 of the argument array passed to
                    // its constructor.
                    @Nullable Long timeout = argument(0);

                    if (timeout != null) {
                        try {
                            // Any exception from the sleep, an interruption included, is
                            // swallowed, so the job still reaches doOnNode.
                            U.sleep(timeout);
                        }
                        catch (Exception ignore) {
                            // Ignore.
                        }
                    }

                    // FailTask and FailLiteTask throw here; result then sees that failure as the
                    // job's exception.
                    doOnNode();

                    return null;
                }
            }, Function.identity()));
        }

        /** {@inheritDoc} */
        @Override public Void reduce(List<ComputeJobResult> results) throws IgniteException {
            // Rethrows the first failed job's exception, which fails the task future.
            for (ComputeJobResult result: results) {
                if (result.getException() != null)
                    throw result.getException();
            }

            return null;
        }

        /** {@inheritDoc} */
        @Nullable @Override
        public ComputeJobResultPolicy result(ComputeJobResult res, List<ComputeJobResult> rcvd)
            throws IgniteException {
            IgniteException e = res.getException();

            if (e != null) {
                // A topology failure means the node left, so the job is retried on another node.
                if (e instanceof ClusterTopologyException)
                    return ComputeJobResultPolicy.FAILOVER;

                // Any other failure reduces at once, without waiting for the remaining jobs.
                return ComputeJobResultPolicy.REDUCE;
            }
            else
                return ComputeJobResultPolicy.WAIT;
        }

        /**
         * Do something on node.
         */
        void doOnNode() {}

        /**
         * Create attributes.
         */
        void createAttributes(ComputeTaskSession ses, Integer tasksPeakAmount) {
            Map<Object, Object> attrs = new HashMap<>();

            attrs.put("with long value", random(500));
            // nextInt(origin, bound) excludes the bound and needs it above the origin, so
            // tasksPeakAmount must exceed 1; the value lies in [1, tasksPeakAmount).
            attrs.put("with numeric value", RND.nextInt(1, tasksPeakAmount));
            // The random suffix makes this key differ on each call.
            attrs.put("with long key " + random(500), "value");
            attrs.put("with empty value", "");
            // Adds an entry whose key is the empty string.
            attrs.put("", "value");
            attrs.put("with html tags in key </br><p>", "value");
            attrs.put("with html tags in value", "value<p></br>");

            // All attributes are set in one call on the session.
            ses.setAttributes(attrs);
        }

        /**
         * @param targetStringLength String len.
         */
        private String random(int targetStringLength) {
            int leftLimit = 97;
            int rightLimit = 122;

            // Draws code points from leftLimit up to rightLimit inclusive (hence rightLimit + 1 as
            // the exclusive bound), takes targetStringLength of them and appends each to one
            // builder.
            return RND
                .ints(leftLimit, rightLimit + 1)
                .limit(targetStringLength)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
        }
    }
}
