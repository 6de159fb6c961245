/*
 * Runs the four non-cancelling task classes of ComputeGenerationService directly through the
 * compute API on one node, outside the service. ARG passes the same sleep and peak values to each
 * task. SuccessTask and LiteTask must return null. FailTask and FailLiteTask must throw with a
 * job-failure message. A SuccessTask run is then inspected through its task session for the
 * attributes it sets.
 */
package org.renvano.control.agent.compute;

import java.util.List;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.IgniteException;
import org.apache.ignite.Ignition;
import org.apache.ignite.compute.ComputeTaskFuture;
import org.apache.ignite.compute.ComputeTaskSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renvano.control.agent.TestNodes;
import org.renvano.control.agent.compute.ComputeGenerationService.FailLiteTask;
import org.renvano.control.agent.compute.ComputeGenerationService.FailTask;
import org.renvano.control.agent.compute.ComputeGenerationService.LiteTask;
import org.renvano.control.agent.compute.ComputeGenerationService.SuccessTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The task classes run on their own through {@code ignite.compute()}. */
class TimeoutTaskTest {
    /** Task argument: a 10 ms sleep and a peak amount of 10. */
    private static final Object[] ARG = {10L, 10};

    /** Node. */
    private static Ignite ignite;

    /** Starts the node. */
    @BeforeAll static void start() {
        // One node, held in a static field, serves both tests and is closed only after all of
        // them.
        ignite = Ignition.start(TestNodes.config());
    }

    /** Stops the node. */
    @AfterAll static void stop() {
        ignite.close();
    }

    /** SuccessTask and LiteTask finish, FailTask and FailLiteTask fail. */
    @Test void tasksFinishOrFailByKind() {
        IgniteCompute compute = ignite.compute();

        assertNull(compute.execute(SuccessTask.class, ARG));
        assertNull(compute.execute(LiteTask.class, ARG));

        // Each failing class must end in an IgniteException whose message names the job failure.
        for (Class<? extends ComputeGenerationService.TimeoutTask> cls : List.of(FailTask.class, FailLiteTask.class)) {
            IgniteException e = assertThrows(IgniteException.class, () -> compute.execute(cls, ARG));

            assertTrue(e.getMessage().contains("The job failed to finish"), e.getMessage());
        }
    }

    /** SuccessTask's session carries its own attribute beside the base ones. */
    @Test void successTaskSetsAttributes() {
        // The async call is used because only the future exposes the task session; get() waits so
        // the attributes are set before they are read.
        ComputeTaskFuture<Void> fut = ignite.compute().executeAsync(SuccessTask.class, ARG);

        fut.get();

        ComputeTaskSession ses = fut.getTaskSession();

        assertEquals(Boolean.TRUE, ses.getAttribute("success"));
        // An empty value and an empty key are both kept as ordinary attributes.
        assertEquals("", ses.getAttribute("with empty value"));
        assertEquals("value", ses.getAttribute(""));
        assertEquals(500, ((String)ses.getAttribute("with long value")).length());
    }
}
