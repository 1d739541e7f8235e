/*
 * Holds a person's email addresses and phone numbers as two cascaded one-to-many lists and picks
 * the first of each as the default. Equality uses only the id.
 */
package com.ro.lib.common.entity.contact;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.GenericGenerator;

/**
 * The email addresses and phone numbers of a person; the first of each is the default.
 */
@Entity
@Table(name = "contact", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id")
public class ContactEntity {

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "contact_id")
    private long id;

    /**
     * The owning side is EmailEntity.contact, so an email added here is linked only if its contact
     * is set too. Cascade ALL saves and deletes the emails along with the contact.
     */
    @OneToMany(mappedBy = "contact", cascade = CascadeType.ALL)
    private List<EmailEntity> emails;

    @OneToMany(mappedBy = "contact", cascade = CascadeType.ALL)
    private List<PhoneEntity> phones;

    /**
     * Returns null when the list is null or empty; otherwise it returns whichever element comes
     * first in list order.
     */
    public EmailEntity getDefaultEmail() {
        return emails == null || emails.isEmpty() ? null : emails.get(0);
    }

    public PhoneEntity getDefaultPhone() {
        return phones == null || phones.isEmpty() ? null : phones.get(0);
    }
}
