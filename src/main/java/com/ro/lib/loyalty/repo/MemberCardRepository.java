/*
 * Spring Data JPA repository for member cards, using only the inherited methods.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.MemberCardEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MemberCardRepository extends JpaRepository<MemberCardEntity, Long> {

}
