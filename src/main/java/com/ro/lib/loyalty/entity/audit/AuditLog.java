/*
 * Envers writes one of these rows for each revision, and its id numbers the revision while
 * AuditListener fills it in.
 */
package com.ro.lib.loyalty.entity.audit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/**
 * Envers revision: when it was made and by which signed-in principal, if any.
 */
@Entity
@Table(name = "audit_log", schema = "loyaltydb")
@RevisionEntity(AuditListener.class)
@Data
public class AuditLog {

    /**
     * The database assigns the number on insert through IDENTITY, not IdGenerator like the other
     * entities.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @RevisionNumber
    @Column(name = "id")
    private long id;

    /**
     * A long revision timestamp holds epoch milliseconds.
     */
    @RevisionTimestamp
    @Column(name = "timestamp")
    private long timestamp;

    /**
     * Boxed, so a revision made with no principal stores NULL.
     */
    @Column(name = "principal_id")
    private Long principalId;
}
