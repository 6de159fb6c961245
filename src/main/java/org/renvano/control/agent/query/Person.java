package org.renvano.control.agent.query;

import java.io.Serializable;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

/**
 * Cache value stored in PERSON_INDEX_CACHE. The indexed id field gives the index PERSON_ID_IDX that
 * the index queries of QueryGenerationService run on.
 */
public class Person implements Serializable {
    /** Serial version UID. */
    private static final long serialVersionUID = 0L;

    /** Person id. */
    @QuerySqlField(index = true)
    private int id;

    /**
     * @param id Person id.
     */
    public Person(int id) {
        this.id = id;
    }
}
