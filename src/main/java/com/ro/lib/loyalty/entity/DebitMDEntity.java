/*
 * Maps a debit row that shares its primary key with an ActionResultEntity and holds either fixed
 * points or a calculation text. Its lifecycle callbacks set only this class's creation and update
 * timestamps, with both set to one instant on insert.
 */
package com.ro.lib.loyalty.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.joda.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Debit entity class.
 */
@Entity
@Table(name = "debit", schema = "loyaltydb")
@PrimaryKeyJoinColumn(name = "action_result_id")
@Data
@EqualsAndHashCode(callSuper = true)
public class DebitMDEntity extends ActionResultEntity {

    @Column(name = "points")
    private Integer points;

    @Column(name = "calculation")
    private String calculation;

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime updateTimestamp;

    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    @Override
    @PrePersist
    public void prePersist() {
        // Create and update times match on a new row; later updates change only updateTimestamp.
        createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @Override
    @PreUpdate
    public void preUpdate() {
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

}
