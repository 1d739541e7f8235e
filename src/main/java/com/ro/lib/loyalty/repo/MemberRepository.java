/*
 * Spring Data JPA repository for loyalty members. It offers single-member lookups within a program
 * by email, person, card or id, free-text searches over contact data, and three named queries that
 * list members due for a downgrade, an upgrade or a kept level. Lookups that return one
 * MemberEntity give null when nothing matches and fail when more than one row matches.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MemberRepository extends JpaRepository<MemberEntity, Long> {

    /**
     * Lowercases both sides, so the match ignores case. A member with two emails that differ only
     * in case yields two rows, and the call fails.
     */
    @Query("SELECT g FROM MemberEntity g INNER JOIN g.person.contact.emails e WHERE g.program = :program AND LOWER(e.emailAddress) = LOWER(:emailAddress)")
    public MemberEntity findOneByProgramAndEmailAddress(@Param("program") ProgramEntity program, @Param("emailAddress") String emailAddress);


    @Query("SELECT g FROM MemberEntity g WHERE g.program.id = :programId AND g.person = :person")
    public MemberEntity findOneByProgramIdAndPerson(@Param("programId") long programId, @Param("person") PersonEntity person);

    /**
     * The inner join on cards means a member is found only through one of its own cards having
     * this id.
     */
    @Query("SELECT g FROM MemberEntity g INNER JOIN g.cards c WHERE g.program = :program AND  c.id = :cardId")
    public MemberEntity findOneByProgramAndCardId(@Param("program") ProgramEntity program, @Param("cardId") long cardId);


    @Query("SELECT g FROM MemberEntity g WHERE g.program.id = :programId AND  g.id = :memberId")
    MemberEntity findOneByProgramIdAndMemberId(@Param("programId") long programId, @Param("memberId") long memberId);


    /**
     * The caller supplies any LIKE wildcards, so a query without % needs an exact match. There is
     * no program filter and no DISTINCT, so a member with several matching emails or phones
     * appears more than once.
     */
    @Query("SELECT m FROM MemberEntity m LEFT JOIN m.person.contact.emails e LEFT JOIN m.person.contact.phones ph WHERE  LOWER(e.emailAddress) LIKE LOWER(:query) " +
            "OR ph.number LIKE :query OR LOWER(m.person.name) LIKE LOWER(:query)")
    public Page<MemberEntity> searchByPhoneOrEmailOrName(@Param("query") String query, Pageable pageable);


    /**
     * The left joins keep members with no emails, phones or cards, and DISTINCT folds the repeated
     * rows they create into one member. Unlike the search above, this one stays within one program
     * and also matches card names, card ids and member ids.
     */
    @Query("SELECT DISTINCT m FROM MemberEntity m LEFT JOIN m.person.contact.emails e LEFT JOIN m.person.contact.phones ph  LEFT JOIN m.cards crds " +
            "WHERE m.program = :program AND (LOWER(e.emailAddress) LIKE LOWER(:query)  " +
            "OR ph.number LIKE :query OR LOWER(m.person.name) LIKE LOWER(:query) OR LOWER(crds.nameOnCard) LIKE LOWER(:query)  OR crds.id LIKE :query OR m.id LIKE :query) ")
    public Page<MemberEntity> searchByPhoneOrEmailOrNameOrCard(@Param("program") ProgramEntity program, @Param("query") String query, Pageable pageable);

    /**
     * Loads the program's members for every person in the list in one query. Persons with no
     * member are simply absent from the result.
     */
    @Query("SELECT m FROM MemberEntity m WHERE m.program = :program and m.person IN :person")
    List<MemberEntity> findAllByProgramAndPerson(@Param("program") ProgramEntity program, @Param("person") List<PersonEntity> persons);

    /**
     * Unlike the searches, lists every member of the program with no other filter.
     */
    @Query("SELECT m FROM MemberEntity m WHERE m.program = :program ")
    Page<MemberEntity> findAllByProgram(@Param("program") ProgramEntity program, Pageable pageable);

    /**
     * Runs the named native query membersDowngrade. The result list is raw, so each row's shape is
     * defined by that query. The named queries are native already: marked nativeQuery here, Spring
     * Data would ask Hibernate for the rows as MemberEntity, which it refuses for these columns.
     */
    @Query(name = "membersDowngrade")
    List findAllRequiredDowngradeByProgramAndLevel(String spendingReferenceDate, long programId, long levelId, String levelChangeReferenceDate, double spendingThreshold);

    /**
     * Takes the same arguments as the downgrade query above, in the same order, passed by position
     * to the named query membersUpgrade.
     */
    @Query(name = "membersUpgrade")
    List findAllRequiredUpgradeByProgramAndLevel(String spendingReferenceDate, long programId, long levelId, String levelChangeReferenceDate, double spendingThreshold);

    /**
     * Takes one more argument than the two queries above, expectedSpending, passed last.
     */
    @Query(name = "membersMaintained")
    List findAllMaintainedByProgramAndLevel(String spendingReferenceDate, long programId, long levelId, String levelChangeReferenceDate, double spendingThreshold, double expectedSpending);
}
