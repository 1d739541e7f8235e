/*
 * Resolves a person's loyalty level in one program. It loads the person's city, then finds the
 * level of program RO_LOYALTY_PROGRAM_ID whose name equals that city's display name.
 */
package com.ro.lib.loyalty.helper;

import com.ro.lib.common.entity.contact.CityEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.repo.CityRepository;
import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;
import com.ro.lib.loyalty.repo.LevelRepository;
import com.ro.lib.loyalty.repo.ProgramRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReserveOutLoyaltyHelper {

    /**
     * getPersonLevel reads this id to load the program. The other two ids are not read in this
     * class.
     */
    public static long RO_LOYALTY_PROGRAM_ID = 2L;
    public static long RO_LOYALTY_SOURCE_ID = 19L;
    public static long RO_LOYALTY_VOUCHER_ACTION_ID = 1444417166648754647L;

    @Autowired
    private CityRepository cityRepository;
    @Autowired
    private LevelRepository levelRepository;

    @Autowired
    private ProgramRepository programRepository;


    // The member level is the program level named after the person's city.
    public LevelEntity getPersonLevel(PersonEntity person) {

        // If no city has this id, city is null and the next line throws a NullPointerException.
        CityEntity city = cityRepository.findOne(person.getCityId());
        // The level name must equal the display name exactly. If no level matches, the result is
        // null.
        return levelRepository.findOneByProgramAndName(programRepository.findOne(RO_LOYALTY_PROGRAM_ID), city.getDisplayName());

    }
}
