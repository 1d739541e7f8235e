/*
 * Spring Data JPA repository for member achievements, read by id or by the member action they link
 * to.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.MemberAchievementEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MemberAchievementRepository extends JpaRepository<MemberAchievementEntity, Long> {

    /**
     * Returns null when nothing matches.
     */
    @Query("SELECT ma FROM MemberAchievementEntity ma WHERE ma.id = :id")
    MemberAchievementEntity get(@Param("id") long id);

    /**
     * Matches on the linked member action's id. A member action with no achievements gives an
     * empty list.
     */
    @Query("SELECT ma FROM MemberAchievementEntity ma WHERE ma.memberAction.id = :memberActionId")
    List<MemberAchievementEntity> getForMemberActionId(@Param("memberActionId") long memberActionId);
}
