/*
 * Spring Data JPA repository for member card templates.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.MemberCardTemplateEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MemberCardTemplateRepository extends JpaRepository<MemberCardTemplateEntity, Long> {

    /**
     * Derived query that returns every template of the program as a set. A program with no
     * templates gives an empty set.
     */
    Set<MemberCardTemplateEntity> findAllByProgram(ProgramEntity program);
}
