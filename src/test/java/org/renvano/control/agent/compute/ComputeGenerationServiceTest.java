/*
 * Deploys ComputeGenerationService on one node and checks what it starts by listening to the
 * node's own task events. A local listener fills two concurrent sets and a counter from event
 * threads while the test thread sleeps. It then reads them twice, at the service max timeout plus
 * one second and again a second later. The counter must not move between the two reads, every one
 * of the five task classes must have started, and CancelTask must be the only one with a cancelled
 * job.
 */
package org.renvano.control.agent.compute;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.events.JobEvent;
import org.apache.ignite.events.TaskEvent;
import org.junit.jupiter.api.Test;
import org.renvano.control.agent.compute.ComputeGenerationService.CancelTask;
import org.renvano.control.agent.compute.ComputeGenerationService.FailLiteTask;
import org.renvano.control.agent.compute.ComputeGenerationService.FailTask;
import org.renvano.control.agent.compute.ComputeGenerationService.LiteTask;
import org.renvano.control.agent.compute.ComputeGenerationService.SuccessTask;
import org.renvano.control.agent.TestNodes;

import static org.apache.ignite.events.EventType.EVT_JOB_CANCELLED;
import static org.apache.ignite.events.EventType.EVT_TASK_STARTED;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The compute load. */
class ComputeGenerationServiceTest {
    /** Service max timeout in ms. */
    private static final long SERVICE_TIMEOUT = 2000;

    /**
     * The service starts tasks of all five classes, cancels only CancelTask and starts no task after
     * its max timeout.
     */
    @Test void startsAllTaskKindsUntilMaxTimeout() throws Exception {
        // Ignite records no events unless their types are included here, so the listener below
        // would otherwise never run.
        try (Ignite ignite = Ignition.start(TestNodes.config().setIncludeEventTypes(EVT_TASK_STARTED, EVT_JOB_CANCELLED))) {
            Set<String> started = ConcurrentHashMap.newKeySet();
            Set<String> cancelled = ConcurrentHashMap.newKeySet();
            AtomicInteger startCnt = new AtomicInteger();

            // The listener gets only these two types, so anything that is not a TaskEvent is a
            // cancelled-job JobEvent.
            ignite.events().localListen(evt -> {
                if (evt instanceof TaskEvent) {
                    started.add(((TaskEvent)evt).taskName());
                    startCnt.incrementAndGet();
                }
                else
                    cancelled.add(((JobEvent)evt).taskName());

                // Returning true keeps the listener registered for later events.
                return true;
            }, EVT_TASK_STARTED, EVT_JOB_CANCELLED);

            ignite.services().deployNodeSingleton("ComputeGenerationService", new ComputeGenerationService(Map.of(
                "TASKS_AMOUNT_PER_PERIOD", 10,
                "TASKS_PEAK_AMOUNT", 100,
                "TASKS_MAX_TIMEOUT", 400L,
                "TASKS_SERVICE_MAX_TIMEOUT", SERVICE_TIMEOUT)));

            // Init has run by now and execute starts the max timeout right after it.
            Thread.sleep(SERVICE_TIMEOUT + 1000);

            // The snapshot is taken three seconds after deploy; any start during the next second
            // shows the timeout was not honoured.
            int startsAtTimeout = startCnt.get();

            Thread.sleep(1000);

            assertEquals(startsAtTimeout, startCnt.get(), "Tasks started after the max timeout");
            // By default a task's name is its class name, so names are compared as class names.
            assertEquals(Set.of(SuccessTask.class, FailTask.class, CancelTask.class, LiteTask.class, FailLiteTask.class)
                .stream().map(Class::getName).collect(Collectors.toSet()), started);
            assertEquals(Set.of(CancelTask.class.getName()), cancelled);
        }
    }
}
