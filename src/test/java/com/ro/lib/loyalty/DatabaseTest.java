/*
 * Base for integration tests run against a live database through the library's Spring context;
 * subclasses use its injected data source, transaction manager, loyalty service and entity manager
 * directly. Writes made through persist and Shop.member go through tx, so they are committed
 * before a test reads them back through repositories, the service or raw SQL from jdbc. Shop
 * builds the usual fixture in its constructor. Because Shop uses the injected beans, it can only
 * be created inside a test method, after injection and loadSchema have run.
 */
package com.ro.lib.loyalty;

import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.contact.ContactEntity;
import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.loyalty.config.LoyaltyConfig;
import com.ro.lib.loyalty.entity.AccountEntity;
import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.ActionResultEntity;
import com.ro.lib.loyalty.entity.BonusMDEntity;
import com.ro.lib.loyalty.entity.DebitMDEntity;
import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;
import com.ro.lib.loyalty.entity.SourceEntity;
import com.ro.lib.loyalty.service.LoyaltyService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Starts the library's configuration; the first test of a run lays the schema anew. Work runs in
 * committed transactions, as a calling application runs it, on data of its own for each test.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = LoyaltyConfig.class)
public abstract class DatabaseTest {

    /**
     * Static so it outlives the fresh instance JUnit makes for each test method and is shared by
     * every subclass in the JVM; an instance field would reload the schema before each test.
     */
    private static boolean schemaLoaded;
    /**
     * Keeps unique() results distinct even when two calls fall in the same millisecond.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    @Autowired
    protected DataSource dataSource;
    @Autowired
    protected PlatformTransactionManager transactionManager;
    @Autowired
    protected LoyaltyService service;
    @PersistenceContext
    protected EntityManager em;

    @Before
    public void loadSchema() throws Exception {
        if (schemaLoaded) {
            return;
        }
        try (Connection connection = dataSource.getConnection()) {
            // Both databases are dropped first, so the script runs on an empty server rather than
            // on rows left by an earlier run.
            connection.createStatement().execute("DROP DATABASE IF EXISTS commondb");
            connection.createStatement().execute("DROP DATABASE IF EXISTS loyaltydb");
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("loyalty-schema.sql"));
        }
        // Set only after the script succeeds, so a failed load is tried again by the next test.
        schemaLoaded = true;
    }

    /**
     * TransactionTemplate commits when the callback returns, and rolls back and rethrows on a
     * runtime exception; the supplier's result is returned after the commit.
     */
    protected <T> T tx(Supplier<T> work) {
        return new TransactionTemplate(transactionManager).execute(status -> work.get());
    }

    /**
     * Persists all the objects in one transaction, so they are committed together or not at all;
     * each gets its id here, and callers read those ids right after.
     */
    protected void persist(Object... entities) {
        tx(() -> {
            Arrays.stream(entities).forEach(em::persist);
            return null;
        });
    }

    /**
     * Runs the work and returns what the logger of the given class logged meanwhile.
     */
    protected static List<String> logged(Class<?> loggerClass, Runnable work) {
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // LogRecord.getMessage gives the raw message, before any parameters are
                // substituted into it.
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(loggerClass.getName());
        logger.addHandler(handler);
        try {
            work.run();
        } finally {
            // Removed in finally so that a failing run does not leave the handler collecting
            // messages during later tests.
            logger.removeHandler(handler);
        }
        return messages;
    }

    protected JdbcTemplate jdbc() {
        return new JdbcTemplate(dataSource);
    }

    /**
     * Example: with the clock at a value ending in 12345 ms (taken modulo 100000) and the counter
     * at 7, unique("Level ") gives "Level 12345x7".
     */
    protected static String unique(String prefix) {
        return prefix + System.currentTimeMillis() % 100000 + "x" + SEQUENCE.incrementAndGet();
    }

    /**
     * Builds an unsaved person whose contact holds one email and one phone, each linked back to
     * that contact; member() hands the person to the service to store.
     */
    protected static PersonEntity person(String name, String email, String phone) {
        ContactEntity contact = new ContactEntity();
        EmailEntity emailEntity = new EmailEntity();
        emailEntity.setEmailAddress(email);
        emailEntity.setContact(contact);
        PhoneEntity phoneEntity = new PhoneEntity();
        phoneEntity.setNumber(phone);
        phoneEntity.setContact(contact);
        contact.setEmails(Arrays.asList(emailEntity));
        contact.setPhones(Arrays.asList(phoneEntity));
        PersonEntity person = new PersonEntity();
        person.setName(name);
        person.setContact(contact);
        return person;
    }

    /**
     * Fills the fields every action result needs and takes the account from the action, so the two
     * always agree; it returns the same object, still typed, for chaining.
     */
    protected static <T extends ActionResultEntity> T result(T result, ActionEntity action) {
        result.setName(unique("Result "));
        result.setActive(true);
        result.setAction(action);
        result.setAccount(action.getAccount());
        return result;
    }

    /**
     * A programme with a level, an account of a client, a source, a purchase action and a redeem
     * action with its debit result.
     */
    protected class Shop {
        public final ClientEntity client = new ClientEntity();
        public final ProgramEntity program = new ProgramEntity();
        public final LevelEntity level = new LevelEntity();
        public final AccountEntity account = new AccountEntity();
        public final SourceEntity source = new SourceEntity();
        public final ActionEntity purchase = new ActionEntity();
        public final ActionEntity redeem = new ActionEntity();
        public final DebitMDEntity debit = new DebitMDEntity();

        /**
         * The tests rely on these program values: a 12-month expiry for credits that set none of
         * their own, a ceiling of 1000 on an action's value, and a decimal of 100 by which
         * balances are shown, so 70 points appear as 0.70.
         */
        public Shop() {
            program.setName(unique("Program "));
            program.setConversionCurrency("SAR");
            program.setMonthsToExpiry(12);
            program.setMaxActionValue(1000f);
            program.setDecimal(100d);
            level.setName(unique("Level "));
            level.setProgram(program);
            level.setThresholdPeriod(6);
            account.setName(unique("Account "));
            account.setActive(true);
            account.setProgram(program);
            account.setClient(client);
            source.setAccount(account);
            source.setRedemptionRate(1f);
            purchase.setName("purchase");
            purchase.setAccount(account);
            redeem.setName("redeem");
            redeem.setAccount(account);
            redeem.setType(ActionEntity.ActionType.REDEEM);
            // The debit result is attached to the redeem action here, so any redemption made
            // through the fixture is linked to Shop.debit.
            persist(client, program, level, account, source, purchase, redeem, result(debit, redeem));
        }

        /**
         * The bonus is not persisted here, so a test can adjust it before passing it to persist.
         */
        public BonusMDEntity bonus(BonusMDEntity.BonusType type, int points) {
            BonusMDEntity bonus = result(new BonusMDEntity(), purchase);
            bonus.setType(type);
            bonus.setPoints(points);
            return bonus;
        }

        /**
         * The unique name serves as the person's name, the email local part and the phone; sign-up
         * runs in its own committed transaction at the shop's level.
         */
        public MemberEntity member() {
            String name = unique("member");
            return tx(() -> service.addProgramMember(program.getId(), person(name, name + "@example.com", name), level));
        }
    }
}
