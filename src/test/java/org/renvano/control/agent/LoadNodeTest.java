package org.renvano.control.agent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The start: a node from config/load-node.xml runs both load services. */
class LoadNodeTest {
    /** Both services are deployed and the query service has made its caches. */
    @Test void nodeFromConfigDeploysBothServices() throws Exception {
        try (Ignite ignite = Ignition.start("config/load-node.xml")) {
            TestNodes.waitFor(() -> ignite.cacheNames().size() == 3);

            assertEquals(List.of(List.of("ComputeGenerationService"), List.of("QueryGenerationService")),
                TestNodes.sql(ignite, "SELECT NAME FROM SYS.SERVICES ORDER BY NAME"));

            assertEquals(Set.of("TestCache", "PERSON_INDEX_CACHE", "ComplexObjectCache"), new HashSet<>(ignite.cacheNames()));
        }
    }
}
