/*
 * Maps a person of commondb whose changes Envers records. The person owns a one-to-one contact
 * that cascades on every operation. Equality uses the id and name only, so two unsaved persons
 * named "Sara", both with id 0, compare equal, and the timestamps from BaseEntity are ignored.
 */
package com.ro.lib.common.entity.person;

import com.ro.lib.common.entity.contact.ContactEntity;
import com.ro.lib.data.BaseEntity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * A person in the common database. Saving a person saves its contact details with it.
 */
@Entity
@Table(name = "person", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Audited
@Data
@EqualsAndHashCode(of = {"id", "name"}, callSuper = false)
public class PersonEntity extends BaseEntity {

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "person_id")
    private long id;

    @Column(name = "name")
    private String name;

    // Envers stores the contact_id in each person revision but keeps no revisions of the contact
    // itself, because ContactEntity is not audited.
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "contact_id")
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    private ContactEntity contact;

    // A raw, nullable id with no relation mapped to CityEntity, so nothing checks or loads the
    // city.
    @Column(name = "city_id")
    private Long cityId;
}
