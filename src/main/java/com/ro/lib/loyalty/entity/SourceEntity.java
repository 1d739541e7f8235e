package com.ro.lib.loyalty.entity;

import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.GenericGenerator;

/**
 * Where member actions come from, such as a shop of the account. Redeemed points are multiplied
 * by the redemption rate.
 */
@Entity
@Table(name = "source", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id", callSuper = false)
@ToString(of = "id")
public class SourceEntity extends BaseEntity {

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    @ManyToOne
    @JoinColumn(name = "account_id")
    private AccountEntity account;

    /**
     * This is a primitive float, so a rate left unset saves as 0 and a NULL column cannot be
     * loaded.
     */
    @Column(name = "redemption_rate")
    private float redemptionRate;
}
