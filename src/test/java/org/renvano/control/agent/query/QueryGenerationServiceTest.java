package org.renvano.control.agent.query;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.junit.jupiter.api.Test;
import org.renvano.control.agent.TestNodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The query load. */
class QueryGenerationServiceTest {
    /** Service max timeout in ms. */
    private static final long SERVICE_TIMEOUT = 3000;

    /**
     * The service fills its caches, runs its templates until its max timeout and then starts no
     * more queries.
     */
    @Test void fillsCachesAndRunsQueriesUntilMaxTimeout() throws Exception {
        try (Ignite ignite = Ignition.start(TestNodes.config())) {
            ignite.services().deployNodeSingleton("QueryGenerationService", new QueryGenerationService(Map.of(
                "QUERIES_TABLE_SIZE", 50,
                "QUERIES_AMOUNT_PER_PERIOD", 14,
                "QUERIES_SERVICE_MAX_TIMEOUT", SERVICE_TIMEOUT)));

            // Init has run by now and execute starts the max timeout right after it.
            long deployed = System.currentTimeMillis();

            assertEquals(50, ignite.cache("TestCache").size());
            assertEquals(QueryGenerationService.PERSON_CNT, ignite.cache("PERSON_INDEX_CACHE").size());
            // STATUSES is read so that each row's collection is deserialized; only the keys are compared.
            assertEquals(List.of(List.of("TestCache"), List.of("TestCache2")),
                TestNodes.sql(ignite, "SELECT TARGET_CACHE, STATUSES FROM PUBLIC.LOADSTATUS ORDER BY 1").stream()
                    .map(row -> row.subList(0, 1)).toList());

            Thread.sleep(SERVICE_TIMEOUT + 1000 - (System.currentTimeMillis() - deployed));

            // Queries with and without a parameter run, and only about a fifth are cancelled.
            for (String sql : new String[] {"SELECT 1", "SELECT * FROM String a, String b WHERE a._KEY < ?"}) {
                List<List<?>> hist = TestNodes.sql(ignite,
                    "SELECT EXECUTIONS, FAILURES FROM SYS.SQL_QUERIES_HISTORY WHERE SQL = ?", sql);

                long execs = (Long)hist.get(0).get(0);

                assertTrue(execs > 10 && (Long)hist.get(0).get(1) < execs / 2, sql + ": " + hist);
            }

            long stopped = System.currentTimeMillis();

            Thread.sleep(1000);

            Timestamp last = (Timestamp)TestNodes.sql(ignite,
                "SELECT max(LAST_START_TIME) FROM SYS.SQL_QUERIES_HISTORY WHERE SCHEMA_NAME = 'TestCache'").get(0).get(0);

            assertTrue(last.getTime() < stopped, "Query started after the max timeout: " + last);
        }
    }
}
