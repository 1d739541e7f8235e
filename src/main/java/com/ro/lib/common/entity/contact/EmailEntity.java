/*
 * Maps one email address of a contact, and it owns the link to the contact through contact_id.
 */
package com.ro.lib.common.entity.contact;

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
 * toString leaves out the contact because the contact's own toString prints its emails, which
 * would recurse. Equality uses the id alone.
 */
@Entity
@Table(name = "email", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id")
@ToString(exclude = "contact")
public class EmailEntity {

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    /**
     * This is the owning side of ContactEntity.emails, so this field alone decides the stored
     * contact_id.
     */
    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;

    @Column(name = "email_address")
    private String emailAddress;
}
