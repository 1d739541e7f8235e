/*
 * Maps the rows of a database view as an immutable entity, so Hibernate never writes them back. It
 * gives each member action's value and approved points with the member loaded lazily.
 */
package com.ro.lib.loyalty.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.Immutable;
import org.joda.time.LocalDateTime;

/**
 * Read-only: the member actions that have an approved CREDIT transaction, from the view
 * view_approved_credit_member_action.
 */
@Entity
@Immutable
@Table(name = "view_approved_credit_member_action", schema = "loyaltydb")
@Data
public class ApprovedCreditMemberActionEntity {

    /**
     * The view's member_action_id is used as the key, which assumes one row per member action.
     */
    @Id
    @Column(name = "member_action_id")
    private long id;

    /**
     * Lazy, so the member is loaded only when first read, and that needs an open persistence
     * context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "member_id")
    private MemberEntity member;

    /**
     * Boxed types let a NULL from the view arrive as null rather than 0.
     */
    @Column(name = "value")
    private Float value;

    @Column(name = "approved_points")
    private Integer approvedPoints;

    /**
     * Read straight from the view, because this class does not extend BaseEntity and has no
     * lifecycle callbacks.
     */
    @Column(name = "create_timestamp")
    private LocalDateTime createTimestamp;
}
