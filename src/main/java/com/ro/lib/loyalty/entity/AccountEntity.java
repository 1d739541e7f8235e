/*
 * Maps a client's account within a program. Equality uses the id and name, and toString prints
 * only those two, so printing an account never touches its program or client.
 */
package com.ro.lib.loyalty.entity;

import com.ro.lib.common.entity.client.ClientEntity;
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
 * An account of a client in a program. Its months to expiry, when set, override the program's.
 */
@Entity
@Table(name = "account", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = {"id", "name"}, callSuper = false)
@ToString(of = {"id", "name"})
public class AccountEntity extends BaseEntity {

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    @Column(name = "name")
    private String name;

    // A primitive boolean, so it defaults to false until set, as the example sets it.
    @Column(name = "active")
    private boolean active;

    @ManyToOne
    @JoinColumn(name = "program_id")
    private ProgramEntity program;

    // A nullable Integer, so null can stand for "not set" apart from any number.
    @Column(name = "months_to_expiry")
    private Integer monthsToExpiry;

    // Optional link to the client in commondb, joined through client_id.
    @ManyToOne
    @JoinColumn(name = "client_id")
    private ClientEntity client;
}
