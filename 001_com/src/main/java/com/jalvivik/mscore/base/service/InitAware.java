/*
 * Exposes a record's own id and the id of the source record it was initialised from.
 */
package com.jalvivik.mscore.base.service;

public interface InitAware {
    Long getId();

    Long getInitId();
}
