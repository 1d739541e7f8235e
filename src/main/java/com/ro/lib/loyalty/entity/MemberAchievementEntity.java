/*
 * JPA entity for one achievement award held by a member, stored as a row of
 * loyaltydb.member_achievement. The row links the member, the achievement master data and the
 * member action that earned the award. All three links load lazily. The two lifecycle callbacks
 * keep the creation and update timestamps current whenever Hibernate writes the row.
 */
package com.ro.lib.loyalty.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "member_achievement", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(exclude = {})
@ToString(exclude = {})
public class MemberAchievementEntity {

    // Ids come from the custom IdGenerator declared on the class, not from the database, so this
    // primitive stays 0 until persist assigns one.
    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "member_id")
    private MemberEntity member;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "achievement_award_id")
    private AchievementMDEntity achievement;

    // This side owns the member_action_id foreign key, so setting this field is what links the
    // award to its action.
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "member_action_id")
    private MemberActionEntity memberAction;

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime updateTimestamp;

    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    @PrePersist
    public void prePersist() {
        // Both timestamps take the same JVM clock instant in the default time zone, so a new row
        // starts with equal create and update times; the column DEFAULT matters only for rows
        // inserted outside JPA.
        this.createTimestamp = this.updateTimestamp = new LocalDateTime(
                System.currentTimeMillis());
    }

    @PreUpdate
    public void preUpdate() {
        this.updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}
