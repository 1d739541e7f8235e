/*
 * Spring Data JPA repository for action results, listing them per action id, either all of them or
 * only the active ones.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.ActionResultEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AwardRepository extends JpaRepository<ActionResultEntity, Long> {

    /**
     * Includes inactive results. An unknown action id gives an empty list.
     */
    @Query("SELECT a FROM ActionResultEntity a WHERE a.action.id = :actionId")
    public List<ActionResultEntity> getActionResults(@Param("actionId") long actionId);


    /**
     * Filters on active being true, so rows with active false are left out.
     */
    @Query("SELECT a FROM ActionResultEntity a WHERE a.action.id = :actionId and a.active=true")
    public List<ActionResultEntity> getActiveActionResults(@Param("actionId") long actionId);


}
