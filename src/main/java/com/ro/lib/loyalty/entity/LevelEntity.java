/*
 * Maps a membership level within a program, cached in a read-write second-level cache, with ids
 * from a custom generator. A level holds a point multiplier, which the bonus calculation reads,
 * along with optional upgrade and downgrade targets and thresholds counted in points or spend. The
 * callbacks set creation and update times. The hand-written hashCode and toString read only name
 * and id, so they do not touch the lazy relations.
 */
package com.ro.lib.loyalty.entity;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.validator.constraints.Length;
import org.joda.time.LocalDateTime;

import lombok.Data;

/**
 * Level entity class.
 */
@Entity
@Table(name = "level", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "ro_single_cache_store")
@Data
public class LevelEntity {

    /**
     * Decides whether the thresholds below are measured in points or in spend.
     */
    public static enum ThresholdType {

        POINT, SPEND

    }

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    @Length(min = 5, max = 50)
    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Public field read directly as well as through accessors; BonusMDEntity treats 0 as no
     * scaling.
     */
    @Column(name = "point_multiplier")
    public float multiplier;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "program_id")
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private ProgramEntity program;

    /**
     * The column is neither inserted nor updated through this mapping, so assigning a different
     * upgradeLevel here is not written to the database.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "upgrade_to_level", insertable = false, nullable = true, updatable = false)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private LevelEntity upgradeLevel;

    /**
     * Read-only in the same way as upgradeLevel: changing it on the entity does not change the
     * stored column.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "downgrade_to_level", insertable = false, nullable = true, updatable = false)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private LevelEntity downgradeLevel;

    /**
     * Nullable, so a level may have no upgrade threshold.
     */
    @Column(name = "upgrade_threshold")
    private Integer upgradeThreshold;

    @Column(name = "maintain_threshold")
    private Integer maintainThreshold;

    @Column(name = "threshold_period")
    private Integer thresholdPeriod;

    @Enumerated(EnumType.STRING)
    @Column(name = "threshold_type")
    private ThresholdType thresholdType;

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime updateTimestamp;

    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    @PrePersist
    public void prePersist() {
        createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @PreUpdate
    public void preUpdate() {
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @Override
    public int hashCode() {
        // Hashes only the name, so a level with a null name throws here, and renaming a level
        // changes its hash while it sits in a hash-based collection.
        return name.hashCode();
    }

    @Override
    public String toString() {
        // Prints only id and name, so the self-referencing upgrade and downgrade links cannot
        // recurse or trigger lazy loading.
        return "LevelEntity(id=" + this.getId() + ", name=" + this.getName() + ")";
    }

}
