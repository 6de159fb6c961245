package org.renvano.control.agent.query;

/** Region. */
public enum Region {
    /** Region 1. */R1,
    /** Region 2. */R2,
    /** Region 3. */R3
}
