/*
 * Holds one status record (a UUID, a request id, a region and a message count) in mutable fields;
 * each setter returns the same instance, so a record can be built in one chained expression, as
 * the complex-object cache setup does.
 */
package org.renvano.control.agent.query;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/** Target cache status entry. */
public class TargetCacheStatusEntry {
    /**
     * Null until setId is called; no field here is required or checked.
     */
    private UUID id;

    private String reqId;

    private Region region;

    /** Total messages published. */
    private long totalMessagesPublished;

    public UUID getId() {
        return id;
    }

    public TargetCacheStatusEntry setId(UUID id) {
        this.id = id;

        return this;
    }

    public String getRequestId() {
        return reqId;
    }

    public TargetCacheStatusEntry setRequestId(String reqId) {
        this.reqId = reqId;

        return this;
    }

    public Region getRegion() {
        return region;
    }

    public TargetCacheStatusEntry setRegion(Region region) {
        this.region = region;

        return this;
    }

    public long getTotalMessagesPublished() {
        return totalMessagesPublished;
    }

    /**
     * Stores the count as given, with no sign or range check.
     */
    public TargetCacheStatusEntry setTotalMessagesPublished(long totalMsgsPublished) {
        this.totalMessagesPublished = totalMsgsPublished;

        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(TargetCacheStatusEntry.class, this);
    }
}
