package org.renvano.control.agent.query;

import java.io.Serializable;
import java.time.LocalDate;

import org.apache.ignite.cache.query.annotations.QuerySqlField;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Cache key for ComplexObjectCache, with TARGET_CACHE and AS_OF_DT as SQL columns. Either may be
 * null; the second entry stored by QueryGenerationService has no date.
 */
public class LoadStatusKey implements Serializable {
    private static final long serialVersionUID = 0L;

    @QuerySqlField(name = "TARGET_CACHE")
    private String targetCache;

    @QuerySqlField(name = "AS_OF_DT")
    private LocalDate asOfDt;

    /**
     * Gets targetCache.
     *
     * @return targetCache
     */
    public String getTargetCache() {
        return targetCache;
    }

    /**
     * Sets targetCache.
     *
     * @param targetCache Target cache.
     * @return self reference
     */
    public LoadStatusKey setTargetCache(String targetCache) {
        this.targetCache = targetCache;

        return this;
    }

    /**
     * Gets asOfDate.
     *
     * @return asOfDate
     */
    public LocalDate getAsOfDate() {
        // The accessors say asOfDate, while the field and column use asOfDt and AS_OF_DT.
        return asOfDt;
    }

    /**
     * Sets asOfDate.
     *
     * @param asOfDt As of date.
     * @return self reference
     */
    public LoadStatusKey setAsOfDate(LocalDate asOfDt) {
        this.asOfDt = asOfDt;

        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(LoadStatusKey.class, this);
    }
}
