/*
 * Spring Data JPA repository for loyalty programs, with only the inherited methods.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.ProgramEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProgramRepository extends JpaRepository<ProgramEntity, Long> {

}
