/*
 * Spring Data JPA repository for loyalty levels, with queries derived from the method names.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LevelRepository extends JpaRepository<LevelEntity, Long> {

    List<LevelEntity> findAllByProgram(ProgramEntity program);

    /**
     * The second argument binds by position to the level's name and must match it exactly.
     */
    LevelEntity findOneByProgramAndName(ProgramEntity program, String cityName);
}
