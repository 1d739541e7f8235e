/*
 * Spring Data JPA repository for behavior rows; its one query, derived from the method name,
 * fetches the behavior a client has set for an event.
 */
package com.ro.lib.marketing.repo;

import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.marketing.entity.BehaviorEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BehaviorRepository extends JpaRepository<BehaviorEntity, Long> {

    BehaviorEntity findOneByClientAndEvent(ClientEntity client, BehaviorEntity.BehaviorEvent event);
}
