/*
 * Runs one loyalty programme from start to finish against the configured database. It builds the
 * Spring context from LoyaltyConfig, loads the schema, and saves the set-up entities through their
 * repositories. It then drives LoyaltyService to enrol a member, record two purchases and redeem
 * points, and prints the result. Set-up saves are single repository calls, while each service call
 * and each batch of reads or updates runs in its own TransactionTemplate transaction that reloads
 * the member by id.
 */
import com.ro.lib.common.entity.contact.ContactEntity;
import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.loyalty.config.LoyaltyConfig;
import com.ro.lib.loyalty.entity.AccountEntity;
import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.BonusMDEntity;
import com.ro.lib.loyalty.entity.CreditTransactionEntity;
import com.ro.lib.loyalty.entity.DebitMDEntity;
import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;
import com.ro.lib.loyalty.entity.SourceEntity;
import com.ro.lib.loyalty.entity.TransactionEntity;
import com.ro.lib.loyalty.repo.AccountRepository;
import com.ro.lib.loyalty.repo.ActionRepository;
import com.ro.lib.loyalty.repo.AwardRepository;
import com.ro.lib.loyalty.repo.LevelRepository;
import com.ro.lib.loyalty.repo.MemberRepository;
import com.ro.lib.loyalty.repo.ProgramRepository;
import com.ro.lib.loyalty.repo.SourceRepository;
import com.ro.lib.loyalty.repo.TransactionRepository;
import com.ro.lib.loyalty.service.LoyaltyService;

import java.sql.Connection;
import java.util.Collections;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A shop's programme from set-up to redemption, as a calling application runs it.
 */
public class LoyaltyExample {

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LoyaltyConfig.class)) {
            // The schema script runs on its own connection, which is closed before any repository
            // is used, so every table exists before the first save.
            try (Connection connection = context.getBean(DataSource.class).getConnection()) {
                ScriptUtils.executeSqlScript(connection, new ClassPathResource("loyalty-schema.sql"));
            }
            LoyaltyService service = context.getBean(LoyaltyService.class);
            // Each execute call below begins a transaction, runs its callback, commits when it
            // returns and rolls back if it throws.
            TransactionTemplate tx = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));

            // Set-up follows the order of references: the program first, then the level and
            // account that point at it, then the source and actions that point at the account,
            // then the awards that point at actions. The many-to-one links carry no cascade, so
            // anything referenced must already be saved.
            ProgramEntity program = new ProgramEntity();
            program.setName("Coffee Stars");
            program.setConversionCurrency("SAR");
            program.setMonthsToExpiry(12);
            program.setDecimal(100d);
            context.getBean(ProgramRepository.class).save(program);
            LevelEntity level = new LevelEntity();
            level.setName("Green level");
            level.setProgram(program);
            context.getBean(LevelRepository.class).save(level);
            AccountEntity account = new AccountEntity();
            account.setName("Coffee shop");
            account.setActive(true);
            account.setProgram(program);
            context.getBean(AccountRepository.class).save(account);
            SourceEntity source = new SourceEntity();
            source.setAccount(account);
            source.setRedemptionRate(1f);
            context.getBean(SourceRepository.class).save(source);
            ActionEntity purchase = new ActionEntity();
            purchase.setName("purchase");
            purchase.setAccount(account);
            ActionEntity redeem = new ActionEntity();
            redeem.setName("redeem");
            redeem.setAccount(account);
            // The purchase action keeps a null type, and only the redeem action is marked REDEEM.
            redeem.setType(ActionEntity.ActionType.REDEEM);
            context.getBean(ActionRepository.class).save(purchase);
            context.getBean(ActionRepository.class).save(redeem);
            BonusMDEntity bonus = new BonusMDEntity();
            bonus.setName("Ten points a riyal");
            bonus.setActive(true);
            bonus.setAction(purchase);
            bonus.setAccount(account);
            bonus.setType(BonusMDEntity.BonusType.RELATIVE);
            bonus.setPoints(10);
            bonus.setRound(1);
            DebitMDEntity debit = new DebitMDEntity();
            debit.setName("Points spent");
            debit.setActive(true);
            debit.setAction(redeem);
            debit.setAccount(account);
            context.getBean(AwardRepository.class).save(bonus);
            context.getBean(AwardRepository.class).save(debit);

            EmailEntity email = new EmailEntity();
            email.setEmailAddress("sara@example.com");
            ContactEntity contact = new ContactEntity();
            // Both sides are set because ContactEntity.emails is mapped by EmailEntity.contact, so
            // the email's contact_id comes only from that field; PersonEntity cascades to its
            // contact and ContactEntity to its emails.
            contact.setEmails(Collections.singletonList(email));
            email.setContact(contact);
            PersonEntity person = new PersonEntity();
            person.setName("Sara");
            person.setContact(contact);
            // After this transaction commits, the returned member is used only for its id.
            MemberEntity member = tx.execute(s -> service.addProgramMember(program.getId(), person, level));
            MemberRepository members = context.getBean(MemberRepository.class);
            // Records two purchases, of 12.5 and 30. The float is joined into the reference text,
            // giving "receipt-12.5" and "receipt-30.0".
            for (float value : new float[] {12.5f, 30f}) {
                // The member is reloaded by id inside each transaction, so each call works on a
                // managed copy that shows what the previous transaction committed.
                tx.execute(s -> service.addMemberAction(source.getId(), members.findOne(member.getId()), purchase,
                        value, "receipt-" + value, null, null));
            }

            TransactionRepository transactions = context.getBean(TransactionRepository.class);
            // Every credit returned is marked APPROVED within one transaction, so all the
            // approvals commit together or none do.
            tx.execute(s -> {
                for (CreditTransactionEntity credit : transactions.findAllAccountUnprovisionedCredits(account)) {
                    credit.setStatus(TransactionEntity.ApprovalStatus.APPROVED);
                    transactions.saveAndFlush(credit);
                }
                return null;
            });
            // Spends 150 points through the redeem action, after the approvals above have
            // committed.
            tx.execute(s -> service.redeemPoints(source.getId(), members.findOne(member.getId()), redeem, 150,
                    "coffee", null, null));

            // The reads run inside a transaction, so the reloaded member and the listed
            // transactions come through an open entity manager.
            tx.execute(s -> {
                System.out.println("Member " + member.getId() + " balance: " + members.findOne(member.getId()).getBalance() + " points");
                for (TransactionEntity t : service.getMemberTransactions(program.getId(), member.getId())) {
                    System.out.println("  " + t.getType() + " " + t.getAmount() + " " + t.getStatus());
                }
                return null;
            });
        }
    }
}
