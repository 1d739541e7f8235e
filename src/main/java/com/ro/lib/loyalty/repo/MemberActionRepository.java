/*
 * Spring Data JPA repository for member actions. It reads a member's actions by time window or by
 * program, newest first, and sums values and approved points. The sums are taken over
 * ApprovedCreditMemberActionEntity, so the totals count only rows of that type. Each sum returns
 * null, not zero, when no row matches, so callers must handle a null Double.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MemberActionRepository extends JpaRepository<MemberActionEntity, Long> {

    @Query("SELECT ma FROM MemberActionEntity ma WHERE ma.id = :id")
    MemberActionEntity get(@Param("id") long id);

    /**
     * BETWEEN includes both bounds, so an action stamped exactly at start or at end is returned.
     */
    @Query("SELECT ma FROM MemberActionEntity ma WHERE ma.member.id = :memberId AND ma.createTimestamp BETWEEN :start AND :end ORDER BY ma.createTimestamp DESC")
    List<MemberActionEntity> getMemberActions(@Param("memberId") long memberId, @Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /**
     * Paged form of the list query below. The member's program must equal the given program, so a
     * member of another program gives an empty page.
     */
    @Query("SELECT t FROM MemberActionEntity t WHERE t.member.program = :program AND t.member = :member ORDER BY t.createTimestamp DESC")
    Page<MemberActionEntity> findMemberTransactions(@Param("program") ProgramEntity program, @Param("member") MemberEntity member, Pageable pageable);

    @Query("SELECT t FROM MemberActionEntity t WHERE t.member.program = :program AND t.member = :member order by createTimestamp desc")
    List<MemberActionEntity> findMemberTransactions(@Param("program") ProgramEntity program, @Param("member") MemberEntity member);

    /**
     * Uses the same inclusive window as getMemberActions. For example, actions of 10.0 and 5.5 in
     * the window sum to 15.5.
     */
    @Query("SELECT SUM(ma.value) FROM ApprovedCreditMemberActionEntity ma WHERE ma.member.id = :memberId AND ma.createTimestamp BETWEEN :start AND :end")
    Double getMemberActionsValue(@Param("memberId") long memberId, @Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /**
     * Despite its name, this overload filters by member only, with no program condition, over all
     * time.
     */
    @Query("SELECT SUM(value) FROM ApprovedCreditMemberActionEntity vtms WHERE vtms.member.id = :memberId ")
    Double getMemberTotalSpendingByProgram(@Param("memberId") long memberId);

    /**
     * Counts from date onward, date included, with no upper bound.
     */
    @Query("SELECT SUM(value) FROM ApprovedCreditMemberActionEntity vtms WHERE vtms.member.id = :memberId AND createTimestamp >= :date")
    Double getMemberTotalSpendingByProgram(@Param("memberId") long memberId, @Param("date") LocalDateTime date);

    /**
     * Adds a check on the member's program, so a member outside programId yields null.
     */
    @Query("SELECT SUM(value) FROM ApprovedCreditMemberActionEntity vtms WHERE vtms.member.id = :memberId AND vtms.member.program.id = :programId AND createTimestamp >= :date")
    Double getMemberTotalSpendingByDateAndProgram(@Param("memberId") long memberId, @Param("programId") long programId, @Param("date") LocalDateTime date);

    /**
     * Sums approvedPoints instead of value, under the same filters as the method above.
     */
    @Query("SELECT SUM(approvedPoints) FROM ApprovedCreditMemberActionEntity vtms WHERE vtms.member.id = :memberId AND vtms.member.program.id = :programId AND createTimestamp >= :date")
    Double getMemberApprovedPointsByDateAndProgram(@Param("memberId") long memberId, @Param("programId") long programId, @Param("date") LocalDateTime date);
}
