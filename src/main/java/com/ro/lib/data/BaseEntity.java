/*
 * Supplies Joda creation and update timestamps to the entities that extend it, set by JPA
 * lifecycle callbacks.
 */
package com.ro.lib.data;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.LocalDateTime;

/**
 * Creation and update times shared by the entities that extend it.
 */
@MappedSuperclass
@Getter
@Setter
public abstract class BaseEntity {

    /**
     * columnDefinition matters only when Hibernate generates the DDL, because prePersist sets the
     * value before every insert.
     */
    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime updateTimestamp;

    @PrePersist
    public void prePersist() {
        // Both fields get the same instant, so a new row starts with equal creation and update
        // times.
        createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @PreUpdate
    public void preUpdate() {
        // Runs only when JPA flushes a change to a managed entity; createTimestamp is left as it
        // was.
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}
