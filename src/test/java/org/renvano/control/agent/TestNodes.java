package org.renvano.control.agent;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.ignite.Ignite;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.internal.IgniteEx;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/** Test node settings and SQL access, with the loopback discovery of config/load-node.xml. */
public final class TestNodes {
    /** No instances. */
    private TestNodes() {
    }

    /**
     * @return Configuration of a node that finds other nodes on loopback only.
     */
    public static IgniteConfiguration config() {
        return new IgniteConfiguration()
            .setLocalHost("127.0.0.1")
            .setDiscoverySpi(new TcpDiscoverySpi()
                .setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(List.of("127.0.0.1:47500..47509"))));
    }

    /**
     * @param ignite Node.
     * @param sql Query text.
     * @param args Query arguments.
     * @return All rows.
     */
    public static List<List<?>> sql(Ignite ignite, String sql, Object... args) {
        return ((IgniteEx)ignite).context().query()
            .querySqlFields(new SqlFieldsQuery(sql).setArgs(args), false).getAll();
    }

    /**
     * Waits up to 30 seconds for a condition.
     *
     * @param cond Condition.
     * @throws InterruptedException If interrupted.
     */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;

        while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(100);
    }
}
