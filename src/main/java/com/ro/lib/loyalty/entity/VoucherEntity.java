/*
 * Maps a voucher that belongs to a voucher action result, with an active flag and an optional
 * limit. Equality uses the id, and toString prints the id and limit.
 */
package com.ro.lib.loyalty.entity;

import com.ro.lib.data.BaseEntity;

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
 * A voucher that a voucher result gives. The limit counts down the grants left; null means
 * unlimited.
 */
@Entity
@Table(name = "voucher", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id", callSuper = false)
@ToString(of = {"id", "limit"})
public class VoucherEntity extends BaseEntity {

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    // Joined through action_result_id to the result that hands out this voucher.
    @ManyToOne
    @JoinColumn(name = "action_result_id")
    private VoucherActionResultEntity voucherActionResult;

    @Column(name = "active")
    private boolean active;

    // Stored in voucher_limit, because limit is itself an SQL keyword.
    @Column(name = "voucher_limit")
    private Integer limit;
}
