/*
 * Stores a credit in the shared transaction mapping, told apart by the "CREDIT" discriminator and
 * versioned by Envers except for its debit links. It records how much of the credit has been
 * consumed, when it expires, and which transactions have drawn on it, through the credit_has_debit
 * join table. Debits are left out of toString, so printing a credit does not load that lazy
 * collection.
 */
package com.ro.lib.loyalty.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.joda.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Credit transaction entity class.
 */
@Entity
@Audited
@DiscriminatorValue("CREDIT")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(exclude = "debits")
public class CreditTransactionEntity extends TransactionEntity {

    /**
     * Amount already used from this credit, read and written directly by subclasses as well as
     * through accessors.
     */
    @Column(name = "consumed")
    protected int consumed;

    @Column(name = "expiration")
    private LocalDate expiration;

    /**
     * Every operation cascades to the linked transactions, so persisting or deleting a credit does
     * the same to its debits.
     */
    @ManyToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinTable(name = "credit_has_debit", schema = "loyaltydb", joinColumns = @JoinColumn(name = "credit_transaction_id", referencedColumnName = "id"), inverseJoinColumns = @JoinColumn(name = "debit_transaction_id", referencedColumnName = "id"))
    @NotAudited
    protected List<TransactionEntity> debits;

}
