/*
 * Spring Data JPA repository for member action extra data, with only the inherited methods.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.MemberActionExtraDataEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MemberActionExtraDataRepository extends JpaRepository<MemberActionExtraDataEntity, Long> {

}
