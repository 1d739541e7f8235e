/*
 * Maps an action that belongs to an account. Its type is null for ordinary actions and REDEEM for
 * spending; equality uses the id and name.
 */
package com.ro.lib.loyalty.entity;

import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
 * Something a member does in an account, such as a purchase; REDEEM actions spend points.
 */
@Entity
@Table(name = "action", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = {"id", "name"}, callSuper = false)
@ToString(of = {"id", "name", "type"})
public class ActionEntity extends BaseEntity {

    // The only constant; ordinary actions such as the example's purchase leave the type null.
    public static enum ActionType {
        REDEEM
    }

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    @Column(name = "name")
    private String name;

    @ManyToOne
    @JoinColumn(name = "account_id")
    private AccountEntity account;

    // Stores the constant's name, so renaming REDEEM would break rows already stored, while adding
    // constants would not.
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private ActionType type;
}
