/*
 * Maps one row of loyaltydb.card: a card owned by a member and built from a template. Its flags
 * and expiry date together decide whether the card may be debited. Only the id and the expiration
 * date take part in equals and hashCode.
 */
package com.ro.lib.loyalty.entity;

import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDate;

/**
 * This class has the mapping of card table and properties/methods used to manipulate it as well
 * as the getter/setter methods.
 */
@Entity
@Table(name = "card", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = {"id", "expiration"})
@NoArgsConstructor
public class MemberCardEntity extends BaseEntity {

    // The key comes from the IdGenerator strategy registered on the class, not from the database.
    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "card_id")
    @Getter
    @Setter
    private long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "member_id")
    @Getter
    @Setter
    private MemberEntity member;

    //It is name on the face of the card
    @Column(name = "display_name")
    @Getter
    @Setter
    private String nameOnCard;

    @Column(name = "expiration")
    @Getter
    @Setter
    private LocalDate expiration;

    @Column(name = "issued")
    @Getter
    @Setter
    private boolean issued;

    @Column(name = "debitable")
    @Getter
    @Setter
    private boolean debitable;

    @Column(name = "active")
    @Getter
    @Setter
    private boolean active;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "template_id", referencedColumnName = "template_id")
    @Getter
    @Setter
    private MemberCardTemplateEntity template;

    // Returns true only when all four checks pass: the card is active, issued and debitable, and
    // its expiration lies strictly after today's date in the JVM default time zone. A card that
    // expires today gives false, and so does one with any flag false.
    public boolean isDebitPossible()
    {
        if(isActive() && isIssued() && isDebitable() && getExpiration().isAfter(new LocalDate()))
            return true;

        return false;
    }
}
