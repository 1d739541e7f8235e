/*
 * Abstract JPA base for member transactions, stored in loyaltydb.member_transaction with the
 * concrete subclass named in the type discriminator column. It links a transaction to a member, a
 * member action and an action result, and tracks an approval status that starts as PENDING. Only
 * the amount, update time, status and note are Envers-audited. Callbacks keep the create and
 * update times current.
 */
package com.ro.lib.loyalty.entity;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.Audited;
import org.joda.time.LocalDateTime;

@Entity
@Table(name = "member_transaction", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING, columnDefinition = "varchar(20) DEFAULT 'CREDIT'")
@Data
@EqualsAndHashCode(of = {"id", "amount", "type", "createTimestamp"})
@ToString(exclude = {"memberAction", "actionResult"})
abstract public class TransactionEntity {

    public enum ApprovalStatus {
        APPROVED, DISAPPROVED, PENDING
    }

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    protected long id;

    @Column(name = "amount")
    @Audited
    protected int amount;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "member_action_id")
    private MemberActionEntity memberAction;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "action_result_id")
    private ActionResultEntity actionResult;

    // Read-only view of the discriminator column
    @Column(name = "type", insertable = false, updatable = false)
    private String type;

    // Loaded with the transaction through an SQL join rather than a separate query.
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "member_id")
    @Fetch(value = FetchMode.JOIN)
    protected MemberEntity member;

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    @Audited
    private LocalDateTime updateTimestamp;

    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    // The Java initializer means new rows get PENDING, so the database default of UNKNOWN applies
    // only to rows inserted without going through this mapping.
    @Column(name = "approval_status", columnDefinition = "ENUM('APPROVED', 'DISAPPROVED', 'PENDING', 'UNKNOWN') DEFAULT 'UNKNOWN'")
    @Enumerated(EnumType.STRING)
    @Audited
    private ApprovalStatus status = ApprovalStatus.PENDING;

    @Column(name = "note")
    @Audited
    private String note;

    @PrePersist
    public void prePersist() {
        // Both timestamps receive one identical instant on insert.
        createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @PreUpdate
    public void preUpdate() {
        // Leaves createTimestamp untouched on later updates.
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}
