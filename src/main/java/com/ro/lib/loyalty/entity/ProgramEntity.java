/*
 * JPA entity for a loyalty program, stored in loyaltydb.program and kept in the shared
 * "ro_single_cache_store" second-level cache region along with its two collections. Ids come from
 * the custom IdGenerator. Accounts and levels are the inverse side of relations owned by the child
 * entities. The lifecycle callbacks at the end fill in the timestamps.
 */
package com.ro.lib.loyalty.entity;

import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.validator.constraints.Length;
import org.joda.time.LocalDateTime;

@Entity
@Table(name = "program", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "ro_single_cache_store")
@Data
@EqualsAndHashCode(of = {"id", "name", "pointsTitle"})
@ToString(of = {"id", "name"})
public class ProgramEntity {

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    // Checked only when bean validation runs; a null name passes, and a four-character name fails.
    @Length(min = 5, max = 50)
    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "conversion_value")
    private float conversionValue;

    // Must be exactly three characters when set.
    @Length(min = 3, max = 3)
    @Column(name = "conversion_currency")
    private String conversionCurrency;

    @Column(name = "months_to_expiry")
    private Integer monthsToExpiry;

    @Column(name = "points_title")
    private String pointsTitle;

    @Column(name = "max_action_value")
    private Float maxActionValue;

    @Column(name = "decimal")
    private Double decimal;

    // Cascade ALL carries persist, merge and remove from the program to its accounts; because
    // orphanRemoval is false, taking an account out of this list does not delete its row, and
    // since the list is mappedBy, only the account's own program field decides the foreign key.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "program", orphanRemoval = false)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "ro_single_cache_store")
    private List<AccountEntity> accounts;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "program", orphanRemoval = false)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "ro_single_cache_store")
    private List<LevelEntity> levels;

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime updateTimestamp;

    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    @PrePersist
    public void prePersist() {
        // The chained assignment gives both timestamps the same instant on the first insert.
        createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @PreUpdate
    public void preUpdate() {
        // Only the update time moves, so createTimestamp keeps its insert value.
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}
