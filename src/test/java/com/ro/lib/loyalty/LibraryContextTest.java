/*
 * Checks that the library's configuration starts, wires the listed service, DAO, helper and event
 * listener beans, and registers the expected number of JPA repositories.
 */
package com.ro.lib.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ro.lib.loyalty.dao.SourceDao;
import com.ro.lib.loyalty.event.listener.CreditEventListener;
import com.ro.lib.loyalty.event.listener.DebitEventListener;
import com.ro.lib.loyalty.event.listener.SignUpEventListener;
import com.ro.lib.loyalty.event.listener.UpdateDataEventListener;
import com.ro.lib.loyalty.event.listener.VoucherEventListener;
import com.ro.lib.loyalty.helper.ReserveOutLoyaltyHelper;
import com.ro.lib.loyalty.service.LoyaltyService;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.jpa.repository.JpaRepository;

public class LibraryContextTest extends DatabaseTest {

    @Autowired
    private ApplicationContext context;

    @Test
    public void startsEveryBeanAndRepository() {
        // getBean(Class) throws when no bean, or more than one, matches the type, so a missing or
        // duplicated definition fails here before the null check is reached.
        for (Class<?> type : new Class<?>[] {LoyaltyService.class, SourceDao.class, ReserveOutLoyaltyHelper.class,
                CreditEventListener.class, DebitEventListener.class, VoucherEventListener.class,
                SignUpEventListener.class, UpdateDataEventListener.class}) {
            assertNotNull(context.getBean(type));
        }
        // the loyalty repositories, PersonRepository, CityRepository and BehaviorRepository
        assertEquals(18, context.getBeansOfType(JpaRepository.class).size());
    }
}
