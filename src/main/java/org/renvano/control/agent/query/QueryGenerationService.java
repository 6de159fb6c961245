package org.renvano.control.agent.query;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.IgniteLogger;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.query.IndexQuery;
import org.apache.ignite.cache.query.IndexQueryCriteriaBuilder;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.cache.query.TextQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.internal.IgniteEx;
import org.apache.ignite.internal.processors.cache.query.GridCacheQueryType;
import org.apache.ignite.internal.processors.query.GridQueryCancel;
import org.apache.ignite.internal.processors.query.GridQueryProcessor;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.apache.ignite.resources.IgniteInstanceResource;
import org.apache.ignite.resources.LoggerResource;
import org.apache.ignite.services.Service;
import org.apache.ignite.services.ServiceContext;

/**
 * Generates queries from a fixed set of templates with a random argument.
 * Makes sql, text and index queries to test caches.
 * Generates a configured amount of queries with a configured delay,
 * peak amount of queries throttles query sending if this amount of queries are already running.
 * After sending a query, it takes it in pool thread to get its results.
 */
public class QueryGenerationService implements Service {
    /** Queries generation period in ms. */
    private long queriesGenerationPeriod = 100;

    /** New queries amount in period. */
    private int queriesAmountPerPeriod = 100;

    /** Running queries peak amount. */
    private int queriesPeakAmount = 10000;

    /** Max single query timeout. */
    private long queriesMaxTimeout = TimeUnit.SECONDS.toMillis(2);

    /** Max service execute timeout. */
    private long serviceMaxTimeout = TimeUnit.MINUTES.toMillis(60);

    /** Size of the {@code TestCache} cache. */
    private int tableSize = 1000;

    /** Caches created for service usage only. */
    protected static final String CACHE_WITH_LOAD = "TestCache";

    /** Caches created for service usage only. */
    protected static final String CACHE_WITH_COMPLEX_OBJECT = "ComplexObjectCache";

    /** Cache with indexed persons. */
    private static final String PERSON_INDEX_CACHE = "PERSON_INDEX_CACHE";

    /** Person id index name. */
    private static final String IDX = "PERSON_ID_IDX";

    /** Amount of person entries. */
    public static final int PERSON_CNT = 100;

    /** Random. */
    private static final Random RND = new Random();

    /** Service end time. */
    private static long endTime;

    /** Thread pool executor service. */
    private ScheduledExecutorService threadExec;

    /** Thread pool cancelling query service. */
    private ScheduledExecutorService cancelQueryExec;

    private static final List<QueryTemplate> queries = Arrays.asList(
        // Trivial lazy query.
        new QueryTemplate()
            .setQueryType(GridCacheQueryType.SQL_FIELDS)
            .setQueryText("SELECT 1")
            .setLazy(true),
        // Query to local cache.
        new QueryTemplate()
            .setQueryType(GridCacheQueryType.SQL_FIELDS)
            .setQueryText("SELECT count(*)")
            .setLazy(true)
            .setLocal(true),
        // Query to whole cache, not picky.
        new QueryTemplate()
            .setQueryType(GridCacheQueryType.SQL_FIELDS)
            .setQueryText("SELECT count(*)")
            .setLazy(true),
        // Query brings a significant CPU load.
        new QueryTemplate()
            .setQueryType(GridCacheQueryType.SQL_FIELDS)
            .setQueryText("SELECT * FROM String a, String b WHERE a._KEY < ?")
            .setLocal(true),
        // Not valid option, always fails before running.
        new QueryTemplate()
            .setQueryType(GridCacheQueryType.SQL_FIELDS)
            .setQueryText("SELECT * FROM InvalidType")
            .setLazy(true),
        // Text query.
        new QueryTemplate()
            .setQueryType(GridCacheQueryType.TEXT)
            .setQueryText("text query"),
        // Index query.
        new QueryTemplate()
            .setQueryType(GridCacheQueryType.INDEX));

    /** Ignite instance. */
    @IgniteInstanceResource
    private transient IgniteEx ignite;

    /** Logger. */
    @LoggerResource
    private IgniteLogger log;

    /**
     * @param params Parameters.
     */
    public QueryGenerationService(Map<String, Object> params) {
        // A null or empty map keeps every default below; a key that is absent keeps only its own
        // default.
        if (F.isEmpty(params))
            return;

        // Values are unboxed by cast, so the long settings must be boxed as Long and the int
        // settings as Integer; an Integer under a long key throws ClassCastException here.
        queriesGenerationPeriod = (long)params
            .getOrDefault("QUERIES_GENERATION_PERIOD", queriesGenerationPeriod);
        queriesAmountPerPeriod = (int)params
            .getOrDefault("QUERIES_AMOUNT_PER_PERIOD", queriesAmountPerPeriod);
        queriesPeakAmount = (int)params
            .getOrDefault("QUERIES_PEAK_AMOUNT", queriesPeakAmount);
        queriesMaxTimeout = (long)params
            .getOrDefault("QUERIES_MAX_TIMEOUT", queriesMaxTimeout);
        serviceMaxTimeout = (long)params
            .getOrDefault("QUERIES_SERVICE_MAX_TIMEOUT", serviceMaxTimeout);
        tableSize = (int)params
            .getOrDefault("QUERIES_TABLE_SIZE", tableSize);
    }

    /** {@inheritDoc} */
    @Override public void init(ServiceContext ctx) {
        if (log.isInfoEnabled())
            log.info("Service was initialized: " + ctx.name());

        // One pool runs both the periodic generation tick and the cursor drains. A fixed-rate task
        // never overlaps itself, so a slow tick only delays the next one.
        threadExec = Executors.newScheduledThreadPool(10);
        cancelQueryExec = Executors.newScheduledThreadPool(2);

        // Caches are created and filled here, before execute schedules any query against them.
        prepareCacheWithQueryLoad(ignite);
        prepareCacheWithComplexQuery(ignite);
        prepareIndexedCache(ignite);
    }

    /** {@inheritDoc} */
    @Override public void cancel(ServiceContext ctx) {
        // Stops both pools, which also drops cursor drains that are still queued.
        U.shutdownNow(QueryGenerationService.class, threadExec, null);
        U.shutdownNow(QueryGenerationService.class, cancelQueryExec, null);

        if (log.isInfoEnabled())
            log.info("Service was cancelled: " + ctx.name());
    }

    /** {@inheritDoc} */
    @Override public void execute(ServiceContext ctx) {
        log.info("Executing sql load service: " + ctx.name());

        // Checked on every tick; with the default of 60 minutes, generation stops about an hour
        // after execute.
        endTime = System.currentTimeMillis() + serviceMaxTimeout;

        // The first tick runs at once, then every queriesGenerationPeriod ms (100 by default).
        threadExec.scheduleAtFixedRate(() -> startQueriesIfNeeded(ignite),
            0, queriesGenerationPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * @param ignite Ignite instance.
     */
    private void startQueriesIfNeeded(IgniteEx ignite) {
        // Shutting down stops later ticks, but this tick still runs. Its drain submissions are
        // then rejected, and the loop's catch swallows that.
        if (System.currentTimeMillis() > endTime)
            threadExec.shutdown();

        int runningQueriesCnt = ignite.context().query().runningQueries(0).size();

        if (runningQueriesCnt < queriesPeakAmount) {
            // Starts at most queriesAmountPerPeriod queries, and fewer near the peak. With peak
            // 10000, 9950 running and 100 per period, 50 start.
            for (int i = 0; i < Math.min(queriesPeakAmount - runningQueriesCnt, queriesAmountPerPeriod); i++) {
                try {
                    // Templates are chosen round robin from index 0 on every tick. For 100 queries
                    // and 7 templates, the first two get 15 each and the rest 14.
                    startQuery(ignite, queries.get(i % queries.size()));
                }
                catch (Exception e) {
                    // Query failures are ignored.
                }
            }
        }
    }

    /**
     * @param ignite Ignite instance.
     * @param template Query template.
     */
    private void startQuery(IgniteEx ignite, QueryTemplate template) {
        // Random value passed as the query argument.
        long timeout = RND.nextLong(queriesMaxTimeout);

        GridQueryProcessor qryProc = ignite.context().query();

        QueryCursor cur = null;

        GridQueryCancel cancelHook = new GridQueryCancel();

        switch (template.getQueryType()) {
            case SQL_FIELDS:
                SqlFieldsQuery qry = prepareSqlFieldsQuery(template);

                // Replaces any parameters the template set in prepareSqlFieldsQuery. For the join
                // template the value is compared with _KEY, which runs 0..tableSize-1, so with
                // defaults (up to 1999 against 1000 keys) the join can reach 1000 x 1000 rows.
                // A query without a parameter takes no value, as it would fail to bind it.
                if (template.getQueryText().contains("?"))
                    qry.setArgs(timeout);

                // Only the first cursor is kept, and only this query is tied to cancelHook.
                cur = F.first(
                    qryProc.querySqlFields(null, qry, null, true, true, cancelHook));

                break;
            case TEXT:
                IgniteCache<String, Object> cache = ignite.cache(CACHE_WITH_LOAD);

                // Full-text search over the String values of TestCache; cancelHook is not attached
                // to this query.
                cur = cache.query(new TextQuery(String.class, template.getQueryText()));

                break;
            case INDEX:
                IgniteCache<Long, Person> personCache = ignite.cache(PERSON_INDEX_CACHE);

                IndexQuery<Long, Person> idxQry = new IndexQuery<Long, Person>(Person.class,
                    IDX).setCriteria(IndexQueryCriteriaBuilder.lt("id", PERSON_CNT / 2)).setLimit(1);

                // The criterion asks for id below 50, returning at most one entry.
                cur = personCache.query(idxQry);

                break;
        }

        if (cur != null) {
            // Cancel 20% of running queries. Closing the cursor also cancels a text or index
            // query, which cancelHook does not reach.
            if (RND.nextDouble() < 0.2) {
                cancelHook.cancel();

                cur.close();
            }
            else
                threadExec.execute(cur::getAll);
        }
    }

    /**
     * @param ignite Ignite instance.
     */
    private void prepareCacheWithQueryLoad(IgniteEx ignite) {
        // Keys are Integer 0..tableSize-1 and values are random UUID strings, read by SQL as table
        // String in schema TestCache.
        IgniteCache<Object, Object> cache = ignite.getOrCreateCache(new CacheConfiguration(CACHE_WITH_LOAD)
            .setIndexedTypes(Integer.class, String.class));

        Map<Integer, String> data = new TreeMap<>();

        for (int i = 0; i < tableSize; i++)
            data.put(i, UUID.randomUUID().toString());

        cache.putAll(data);
    }

    /**
     * @param ignite Ignite instance.
     */
    private void prepareIndexedCache(IgniteEx ignite) {
        IgniteCache<Long, Person> cache = ignite.getOrCreateCache(new CacheConfiguration()
            .setName(PERSON_INDEX_CACHE)
            .setIndexedTypes(Long.class, Person.class)
            .setCacheMode(CacheMode.PARTITIONED));

        // Closing the streamer flushes the buffered entries, so all PERSON_CNT entries (keys
        // 0..99) are loaded when init returns.
        try (IgniteDataStreamer<Long, Person> streamer = ignite.dataStreamer(cache.getName())) {
            for (int i = 0; i < PERSON_CNT; i++)
                streamer.addData((long)i, new Person(i));
        }
    }

    /**
     * Creates {@code ComplexObjectCache} filled with complex objects.
     *
     * @param ignite Ignite instance.
     */
    private void prepareCacheWithComplexQuery(IgniteEx ignite) {
        IgniteCache<Object, Object> cache = ignite.getOrCreateCache(new CacheConfiguration(CACHE_WITH_COMPLEX_OBJECT)
            .setSqlSchema("PUBLIC")
            .setIndexedTypes(LoadStatusKey.class, LoadStatus.class));

        // The first key gets a fixed date and the second key none, so the two keys differ in both
        // fields.
        LocalDate ld = LocalDate.of(2022, 1, 1);
        Timestamp ts = new Timestamp(System.currentTimeMillis());

        HashMap<String, TargetCacheStatusEntry> map = new HashMap<>();

        TargetCacheStatusEntry statusEntry = new TargetCacheStatusEntry()
            .setId(UUID.randomUUID())
                .setRequestId("id")
                    .setRegion(Region.R1)
                        .setTotalMessagesPublished(10L);

        // Both cached values share this single map and its one entry.
        map.put("key", statusEntry);

        cache.put(new LoadStatusKey()
            .setTargetCache("TestCache")
            .setAsOfDate(ld), new LoadStatus()
                .setLastUpdateTime(ts)
                    .setEntriesByTaskName(map)
                        .setStatuses(new ArrayList<>(map.values())));

        cache.put(new LoadStatusKey()
                .setTargetCache("TestCache2"), new LoadStatus()
            .setEntriesByTaskName(map)
                .setStatuses(new ArrayList<>(map.values())));
    }

    /**
     * Prepare common part of a sql fields query.
     *
     * @param template Query template.
     */
    private SqlFieldsQuery prepareSqlFieldsQuery(QueryTemplate template) {
        SqlFieldsQuery qry = new SqlFieldsQuery(template.getQueryText());

        // A cache's SQL schema defaults to its name, so the unqualified String table resolves to
        // TestCache's data.
        qry.setSchema(CACHE_WITH_LOAD);
        qry.setLocal(template.isLocal());
        qry.setDistributedJoins(template.isDistributedJoins());
        qry.setCollocated(template.isCollocated());
        qry.setEnforceJoinOrder(template.isEnforceJoinOrder());
        qry.setLazy(template.isLazy());

        // No template in the fixed list sets parameters, so SQL arguments come only from
        // startQuery.
        if (!F.isEmpty(template.getParameters()))
            qry.setArgs(template.getParameters());

        return qry;
    }

    /**
     * Query template used for testing.
     */
    public static class QueryTemplate {
        /** Query type. */
        private GridCacheQueryType qryType;

        /** Query text. */
        private String qryTxt;

        /** Arguments. */
        private Object[] parameters;

        /** Distributed joins. */
        private boolean distributedJoins;

        /** Enforce join order. */
        private boolean enforceJoinOrder;

        /** Is local. */
        private boolean isLoc;

        /** Lazy. */
        private boolean lazy;

        /** Collocated. */
        private boolean collocated;

        /**
         * @return Query type.
         */
        public GridCacheQueryType getQueryType() {
            return qryType;
        }

        /**
         * @param qryType Query type.
         */
        public QueryTemplate setQueryType(GridCacheQueryType qryType) {
            this.qryType = qryType;

            return this;
        }

        /**
         * @return Query text.
         */
        public String getQueryText() {
            return qryTxt;
        }

        /**
         * @param qryTxt Query text.
         */
        public QueryTemplate setQueryText(String qryTxt) {
            this.qryTxt = qryTxt;

            return this;
        }

        /**
         * @return Parameters.
         */
        public Object[] getParameters() {
            return parameters;
        }

        /**
         * @param parameters Parameters.
         */
        public QueryTemplate setParameters(Object[] parameters) {
            this.parameters = parameters;

            return this;
        }

        /**
         * @return Distributed joins.
         */
        public boolean isDistributedJoins() {
            return distributedJoins;
        }

        /**
         * @param distributedJoins Distributed joins.
         */
        public QueryTemplate setDistributedJoins(boolean distributedJoins) {
            this.distributedJoins = distributedJoins;

            return this;
        }

        /**
         * @return Enforce join order.
         */
        public boolean isEnforceJoinOrder() {
            return enforceJoinOrder;
        }

        /**
         * @param enforceJoinOrder Enforce join order.
         */
        public QueryTemplate setEnforceJoinOrder(boolean enforceJoinOrder) {
            this.enforceJoinOrder = enforceJoinOrder;

            return this;
        }

        /**
         * @return {@code true} is local.
         */
        public boolean isLocal() {
            return isLoc;
        }

        /**
         * @param isLocal Is local.
         */
        public QueryTemplate setLocal(boolean isLocal) {
            isLoc = isLocal;

            return this;
        }

        /**
         * @return Lazy.
         */
        public boolean isLazy() {
            return lazy;
        }

        /**
         * @param lazy Lazy.
         */
        public QueryTemplate setLazy(boolean lazy) {
            this.lazy = lazy;

            return this;
        }

        /**
         * @return Collocated.
         */
        public boolean isCollocated() {
            return collocated;
        }

        /**
         * @param collocated Collocated.
         */
        public QueryTemplate setCollocated(boolean collocated) {
            this.collocated = collocated;

            return this;
        }
    }
}
