/*
 * Spring Data JPA repository for actions, with lookups by id, by owning account, and by name
 * within an account or a program.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.AccountEntity;
import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ActionRepository extends JpaRepository<ActionEntity, Long> {

    /**
     * Returns null rather than throwing when no action has the id.
     */
    @Query("SELECT a FROM ActionEntity a WHERE a.id = :id")
    public ActionEntity get(@Param("id") long id);

    /**
     * Gives the same result as the overload taking an account, but needs only the id and matches
     * on the account's id.
     */
    @Query("SELECT a FROM ActionEntity a WHERE a.account.id = :accountId")
    public List<ActionEntity> getAccountActions(@Param("accountId") long accountId);

    @Query("SELECT a FROM ActionEntity a WHERE a.account = :account")
    public List<ActionEntity> getAccountActions(@Param("account") AccountEntity account);

    /**
     * Expects a single result. If two actions in the account share the name, the call fails
     * instead of picking one.
     */
    @Query("SELECT a FROM ActionEntity a WHERE a.account = :account AND a.name = :name")
    public ActionEntity getAccountActionByName(@Param("account") AccountEntity account, @Param("name") String name);

    /**
     * Matches through each action's account, so any account of the program may hold the name. Two
     * matches there also make the call fail.
     */
    @Query("SELECT a FROM ActionEntity a WHERE a.account.program = :program and a.name = :name")
    ActionEntity findOneByProgramAndName(@Param("program") ProgramEntity program, @Param("name") String name);
}
