/*
 * JPA entity for one free-form key/value string pair attached to a member action, stored in
 * loyaltydb.member_action_extra_data. Its memberAction field owns the foreign key behind
 * MemberActionEntity.extra. Lifecycle callbacks stamp the creation and update times.
 */
package com.ro.lib.loyalty.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "member_action_extra_data", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(exclude = {})
@ToString(exclude = {})
public class MemberActionExtraDataEntity {

    // The primary key column is extra_id rather than id; its value comes from the custom
    // IdGenerator.
    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "extra_id")
    private long id;

    // Eagerly fetched by the ManyToOne default. Setting this field is what attaches the pair to an
    // action, because the parent's list is the inverse side.
    @ManyToOne
    @JoinColumn(name = "member_action_id")
    private MemberActionEntity memberAction;

    // Nothing in this mapping stops one action from having several rows with the same key.
    @Column(name = "extra_key")
    private String key;

    @Column(name = "extra_value")
    private String value;

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime updateTimestamp;

    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    @PrePersist
    public void prePersist() {
        // Create and update times share one clock reading taken at insert.
        this.createTimestamp = this.updateTimestamp = new LocalDateTime(
                System.currentTimeMillis());
    }

    @PreUpdate
    public void preUpdate() {
        this.updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}
