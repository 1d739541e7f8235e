/*
 * JPA entity for one action a member performed, stored in loyaltydb.member_action and joined to
 * the read-only view view_member_action_points. Points, approved points, expiration and consumed
 * come only from that view: they are filled when the entity is loaded and are never written. The
 * four is-methods classify the action's points state from those view values. Transactions,
 * vouchers and extra data point back here through their own memberAction field. Lombok equality,
 * hash code and toString skip those three collections.
 */
package com.ro.lib.loyalty.entity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.SecondaryTable;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "member_action", schema = "loyaltydb")
@SecondaryTable(name = "view_member_action_points", schema = "loyaltydb", pkJoinColumns = {
        @PrimaryKeyJoinColumn(name = "member_action_id", referencedColumnName = "id")
})
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
// The view is read only: Hibernate never inserts, updates or deletes its rows.
@org.hibernate.annotations.Table(appliesTo = "view_member_action_points", inverse = true, optional = true)
@Data
@EqualsAndHashCode(exclude = {"transactions", "vouchers", "extra"})
@ToString(exclude = {"transactions", "vouchers", "extra"})
public class MemberActionEntity {

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    // Unlike the other references, this one uses the ManyToOne default of eager fetching, so the
    // action is loaded together with the entity.
    @ManyToOne
    @JoinColumn(name = "action_id")
    private ActionEntity action;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "source_id")
    private SourceEntity source;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "member_id")
    private MemberEntity member;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "level_id")
    private LevelEntity level;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "account_id")
    private AccountEntity account;

    // The children own the foreign key, so adding to or removing from this list alone does not
    // change the database; set memberAction on the child instead.
    @OneToMany(mappedBy = "memberAction", fetch = FetchType.LAZY)
    private List<TransactionEntity> transactions;

    @OneToMany(mappedBy = "memberAction", fetch = FetchType.LAZY)
    private List<MemberVoucherEntity> vouchers;

    @OneToMany(mappedBy = "memberAction", fetch = FetchType.LAZY)
    private List<MemberActionExtraDataEntity> extra;

    @Column(name = "value", scale = 2)
    private Float value;

    // Hibernate does not read the view back after an insert, so a newly persisted entity keeps
    // null here until it is reloaded from the database.
    @Column(name = "points", table = "view_member_action_points", updatable = false, insertable = false)
    private Integer points;

    @Column(name = "approved_points", table = "view_member_action_points", updatable = false, insertable = false)
    private Integer approvedPoints;

    @Column(name = "expiration", table = "view_member_action_points", updatable = false, insertable = false)
    private LocalDate expiration;

    @Column(name = "consumed", table = "view_member_action_points", updatable = false, insertable = false)
    private Integer consumed;

    @Column(name = "external_id")
    private String externalId;

    @Column(name = "note")
    private String note;

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime updateTimestamp;

    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    @PrePersist
    public void prePersist() {
        this.createTimestamp = this.updateTimestamp = new LocalDateTime(
                System.currentTimeMillis());
    }

    @PreUpdate
    public void preUpdate() {
        this.updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    // Integer.equals returns false when consumed is null. Example: approved 10, consumed 10 gives
    // true; approved 0, consumed 0 gives false because of the non-zero check.
    public boolean isFullyConsumed() {
        return this.approvedPoints != null && this.approvedPoints.equals(
                this.consumed) && this.approvedPoints != 0;
    }

    public boolean isNotApproved() {
        // Null and zero are treated the same, so an action with no row in the view also counts as
        // not approved.
        return this.approvedPoints == null || this.approvedPoints == 0;
    }

    public boolean isExpired() {
        // Expiration is compared strictly before today, so an action that expires today is not yet
        // expired.
        return this.expiration != null && this.expiration.isBefore(LocalDate.now());
    }

    public boolean isPartiallyConsumed() {
        // A fully consumed action also passes this check: approved 10, consumed 10 gives true here
        // and in isFullyConsumed. Approved 10, consumed 0 gives false.
        return this.approvedPoints != null && this.approvedPoints != 0 && consumed > 0;
    }
}
