package org.renvano.control.agent.query;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Cache value stored in ComplexObjectCache. Each field is an SQL column under the given upper-case
 * name, and both collections start empty rather than null.
 */
public class LoadStatus implements Serializable {

    private static final long serialVersionUID = 0L;

    @QuerySqlField(name = "ENTRIES_BY_TASK_NAME")
    private Map<String, TargetCacheStatusEntry> entriesByTaskName = new HashMap<>();

    @QuerySqlField(name = "STATUSES")
    private Collection<TargetCacheStatusEntry> statuses = new ArrayList<>();

    @QuerySqlField(name = "LAST_UPDATE_TIME")
    private Timestamp lastUpdateTime;

    /**
     * Gets entriesByTaskName.
     *
     * @return entriesByTaskName
     */
    public Map<String, TargetCacheStatusEntry> getEntriesByTaskName() {
        return entriesByTaskName;
    }

    /**
     * Sets entriesByTaskName.
     *
     * @param entriesByTaskName EntriesByTaskName.
     * @return updated LoadStatus
     */
    public LoadStatus setEntriesByTaskName(Map<String, TargetCacheStatusEntry> entriesByTaskName) {
        // Keeps the given reference, not a copy, so later changes to the map show through.
        this.entriesByTaskName = entriesByTaskName;

        return this;
    }
    /**
     * Gets lastUpdateTime.
     *
     * @return lastUpdateTime
     */
    public Timestamp getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Sets lastUpdateTime.
     *
     * @param lastUpdateTime LastUpdateTime.
     * @return updated LoadStatus
     */
    public LoadStatus setLastUpdateTime(Timestamp lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;

        return this;
    }

    /**
     * Sets statuses.
     * @param statuses statuses.
     * @return updated LoadStatus
     */
    public LoadStatus setStatuses(Collection<TargetCacheStatusEntry> statuses) {
        // Keeps the given collection as is; callers pass a copy, since Ignite cannot read back a
        // live view such as the values of a map.
        this.statuses = statuses;

        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(LoadStatus.class, this);
    }
}
