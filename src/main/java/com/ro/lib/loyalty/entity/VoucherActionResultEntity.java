/*
 * JPA entity for an action result that produces vouchers. Its row in loyaltydb.voucher_result
 * shares the key of the parent ActionResultEntity row through action_result_id. It adds its own
 * timestamps, a lazy list of vouchers and an optional level. Its callbacks run the parent's logic
 * first.
 */
package com.ro.lib.loyalty.entity;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.LocalDateTime;

@Entity
@Table(name = "voucher_result", schema = "loyaltydb")
@PrimaryKeyJoinColumn(name = "action_result_id")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class VoucherActionResultEntity extends ActionResultEntity {

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime updateTimestamp;

    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    /**
     * Removing a voucher from this list deletes that voucher at flush, but with no cascade new
     * vouchers must be persisted on their own, with their voucherActionResult set.
     */
    @OneToMany(mappedBy = "voucherActionResult", fetch = FetchType.LAZY, orphanRemoval = true)
    private List<VoucherEntity> vouchers;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "level")
    private LevelEntity level;

    /**
     * Overrides the parent callback, so the parent's prePersist logic runs only because it is
     * called here.
     */
    @Override
    @PrePersist
    public void prePersist() {
        super.prePersist();
        // Runs after the parent callback and stamps this class's two timestamps with one shared
        // instant.
        createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @Override
    @PreUpdate
    public void preUpdate() {
        super.preUpdate();
        // Only the update time changes here after the parent's update logic has run.
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}
