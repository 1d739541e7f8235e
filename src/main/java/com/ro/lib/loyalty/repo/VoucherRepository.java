/*
 * Spring Data JPA repository for vouchers, with one query for the usable vouchers of a voucher
 * action result.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.VoucherActionResultEntity;
import com.ro.lib.loyalty.entity.VoucherEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VoucherRepository extends JpaRepository<VoucherEntity, Long> {

    /**
     * A voucher qualifies when it is active and its limit is unset or above zero. For example,
     * limit 0 is excluded, while limit 3 or null is kept. The Pageable picks which of these come
     * back.
     */
    @Query("SELECT v FROM VoucherEntity v WHERE v.voucherActionResult = :voucherActionResult AND v.active = 1 AND (v.limit > 0 OR v.limit IS NULL)")
    public Page<VoucherEntity> findActiveVoucher(@Param("voucherActionResult") VoucherActionResultEntity voucherActionResult, Pageable pageable);
}
