/*
 * Spring Data JPA repository for loyalty accounts, with one query that loads active accounts by
 * id.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.AccountEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AccountRepository extends JpaRepository<AccountEntity, Long> {

    /**
     * Ids with no active account are skipped silently. Results are sorted by name, not in the
     * order of ids.
     */
    @Query("select r from AccountEntity r where r.active=1 and r.id IN :ids order by r.name")
    List<AccountEntity> findByIdIn(@Param("ids") List<Long> ids);
}
