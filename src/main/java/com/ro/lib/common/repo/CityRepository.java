/*
 * Spring Data JPA gives CRUD and paging for cities keyed by Long id.
 */
package com.ro.lib.common.repo;

import com.ro.lib.common.entity.contact.CityEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CityRepository extends JpaRepository<CityEntity, Long> {

}
