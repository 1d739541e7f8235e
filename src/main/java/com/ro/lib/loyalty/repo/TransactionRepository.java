/*
 * Spring Data JPA repository for loyalty transactions, mostly credit transactions. It finds a
 * member's spendable credits, lists pending credits per account and source, and searches credits
 * by person name or external id. The FETCH joins load member, person and member action in the same
 * query.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.AccountEntity;
import com.ro.lib.loyalty.entity.CreditTransactionEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.TransactionEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TransactionRepository extends JpaRepository<TransactionEntity, Long> {


    /**
     * A credit is available while it is approved, not fully consumed and not past expiration. An
     * expiration of today still counts, and the earliest-expiring credit comes first.
     */
    @Query("SELECT t FROM CreditTransactionEntity t WHERE (t.member = :member AND t.status = 'APPROVED' AND t.amount != t.consumed AND t.expiration >= CURRENT_DATE) ORDER BY t.expiration")
    List<CreditTransactionEntity> getMemberAvailableCredits(@Param("member") MemberEntity member);

    @Query("SELECT t FROM TransactionEntity t WHERE t.memberAction.member.program.id = :programId AND t.memberAction.member.id = :memberId ORDER BY t.createTimestamp DESC")
    List<TransactionEntity> getMemberTransactions(@Param("programId") long programId, @Param("memberId") long memberId);

    /**
     * Lists the account's pending credits, soonest expiration first. The inner joins drop any
     * credit that lacks a member, a person or a member action.
     */
    @Query("SELECT t FROM CreditTransactionEntity t INNER JOIN FETCH t.member m INNER JOIN FETCH m.person p  INNER JOIN FETCH t.memberAction mm WHERE t.status = 'PENDING' and mm.account = :account ORDER BY t.expiration")
    List<CreditTransactionEntity> findAllAccountUnprovisionedCredits(@Param("account") AccountEntity account);

    /**
     * Same as above, but keeps only member actions whose source id is in sources.
     */
    @Query("SELECT t FROM CreditTransactionEntity t INNER JOIN FETCH t.member m INNER JOIN FETCH m.person p  INNER JOIN FETCH t.memberAction mm WHERE t.status = 'PENDING' and mm.account = :account  and mm.source.id in (:sources) ORDER BY t.expiration")
    List<CreditTransactionEntity> findAllAccountUnprovisionedCreditsBySource(@Param("account") AccountEntity account,@Param("sources") List<Long> sources);


    /**
     * The caller supplies any LIKE wildcards, and upper-casing both sides makes the match ignore
     * case. There is no program or status filter here.
     */
    @Query("SELECT m FROM CreditTransactionEntity m INNER JOIN FETCH m.member nn INNER JOIN FETCH nn.person p  INNER JOIN FETCH m.memberAction ma " +
            "where UPPER(p.name) LIKE UPPER(:query)  " +
            "OR UPPER(ma.externalId) LIKE UPPER(:query) ")
    List<CreditTransactionEntity> searchByNameOrExternalId(@Param("query") String query,  Pageable pageable);
}
