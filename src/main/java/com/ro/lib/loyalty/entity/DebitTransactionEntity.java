package com.ro.lib.loyalty.entity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.hibernate.envers.Audited;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Debit transaction entity class: points spent, stored as a negative amount.
 */
@Entity
@Audited
@DiscriminatorValue("DEBIT")
@Data
@EqualsAndHashCode(callSuper = true)
public class DebitTransactionEntity extends TransactionEntity {

}
