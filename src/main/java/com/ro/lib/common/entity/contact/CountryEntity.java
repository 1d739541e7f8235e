/*
 * Maps a country row of commondb, which carries only its generated id.
 */
package com.ro.lib.common.entity.contact;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "country", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class CountryEntity {

    /**
     * IdGenerator fills this in when the entity is persisted, and until then it stays 0.
     */
    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;
}
