/*
 * Spring Data JPA repository for sources, with only the inherited methods.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.SourceEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SourceRepository extends JpaRepository<SourceEntity, Long> {

}
