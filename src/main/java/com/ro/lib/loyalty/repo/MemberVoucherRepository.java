/*
 * Spring Data JPA repository for vouchers given to members, with a count and a list of one
 * member's vouchers from one voucher result.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.MemberVoucherEntity;
import com.ro.lib.loyalty.entity.VoucherActionResultEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MemberVoucherRepository extends JpaRepository<MemberVoucherEntity, Long> {

    /**
     * COUNT always returns a row, so the result is 0, not null, when the member has no such
     * voucher.
     */
    @Query("SELECT COUNT(m) FROM MemberVoucherEntity m where m.member =:member and m.voucherResult =:voucherResult")
    public Long getGivenVoucherCount(@Param("member") MemberEntity member, @Param("voucherResult")VoucherActionResultEntity voucherResult);

    /**
     * Returns newest first, and the Pageable limits how many come back. For example, page 0 with
     * size 5 gives the five latest.
     */
    @Query("SELECT m FROM MemberVoucherEntity m where m.member =:member and m.voucherResult =:voucherResult ORDER BY m.createTimestamp DESC")
    public List<MemberVoucherEntity> getMemberVouchers(@Param("member") MemberEntity member, @Param("voucherResult")VoucherActionResultEntity voucherResult, Pageable pageable);
}
