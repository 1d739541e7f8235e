/*
 * Exercises the library's repository queries, its DAO and helper lookups, and the state methods on
 * action and card entities. Each test builds its own Shop fixture and creates members and actions
 * through the service. It then uses raw SQL to set state the service leaves alone, such as
 * approval status, consumed amounts, expiration dates and the last level update, before reading
 * that state back. Results are compared by id, because entities loaded in separate transactions
 * are distinct objects.
 */
package com.ro.lib.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ro.lib.common.entity.contact.CityEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.loyalty.dao.SourceDao;
import com.ro.lib.loyalty.entity.AccountEntity;
import com.ro.lib.loyalty.entity.AchievementMDEntity;
import com.ro.lib.loyalty.entity.BonusMDEntity;
import com.ro.lib.loyalty.entity.CreditTransactionEntity;
import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberCardEntity;
import com.ro.lib.loyalty.entity.MemberCardTemplateEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.VoucherActionResultEntity;
import com.ro.lib.loyalty.entity.VoucherEntity;
import com.ro.lib.loyalty.helper.ReserveOutLoyaltyHelper;
import com.ro.lib.loyalty.repo.AccountRepository;
import com.ro.lib.loyalty.repo.ActionRepository;
import com.ro.lib.loyalty.repo.LevelRepository;
import com.ro.lib.loyalty.repo.MemberAchievementRepository;
import com.ro.lib.loyalty.repo.MemberActionRepository;
import com.ro.lib.loyalty.repo.MemberCardRepository;
import com.ro.lib.loyalty.repo.MemberCardTemplateRepository;
import com.ro.lib.loyalty.repo.MemberRepository;
import com.ro.lib.loyalty.repo.MemberVoucherRepository;
import com.ro.lib.loyalty.repo.TransactionRepository;
import com.ro.lib.loyalty.repo.VoucherRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

public class LookupTest extends DatabaseTest {

    /**
     * The first page of ten rows, which is more than any query here should return for one fixture.
     */
    private static final PageRequest PAGE = new PageRequest(0, 10);

    @Autowired
    private SourceDao sourceDao;
    @Autowired
    private ReserveOutLoyaltyHelper helper;
    @Autowired
    private MemberRepository memberRepository;
    @Autowired
    private MemberCardRepository cardRepository;
    @Autowired
    private MemberActionRepository memberActionRepository;
    @Autowired
    private TransactionRepository transactionRepository;
    @Autowired
    private AccountRepository accountRepository;
    @Autowired
    private ActionRepository actionRepository;
    @Autowired
    private LevelRepository levelRepository;
    @Autowired
    private MemberCardTemplateRepository templateRepository;
    @Autowired
    private VoucherRepository voucherRepository;
    @Autowired
    private MemberVoucherRepository memberVoucherRepository;
    @Autowired
    private MemberAchievementRepository memberAchievementRepository;

    /**
     * Records a purchase of the given value under the given external id, through the service and
     * in its own committed transaction; both trailing arguments are null.
     */
    private MemberActionEntity act(Shop shop, MemberEntity member, float value, String externalId) {
        return tx(() -> service.addMemberAction(shop.source.getId(), member, shop.purchase, value, externalId, null, null));
    }

    /**
     * The level-review queries return native rows as Object arrays with the member id first. The
     * id is read as a Number because the driver's numeric type may vary, and the ids are sorted so
     * the assertion does not depend on row order.
     */
    private static List<Long> ids(List<?> rows) {
        return rows.stream().map(row -> ((Number) ((Object[]) row)[0]).longValue()).sorted().collect(Collectors.toList());
    }

    @Test
    public void sourceDaoGivesTheProgramAndAccountOfASource() {
        Shop shop = new Shop();
        assertEquals(Long.valueOf(shop.program.getId()), sourceDao.getSourceProgramId(shop.source.getId()));
        assertEquals(Long.valueOf(shop.account.getId()), sourceDao.getSourceAccountId(shop.source.getId()));
        // -1 matches no source, and both lookups give null rather than throwing.
        assertNull(sourceDao.getSourceProgramId(-1L));
        assertNull(sourceDao.getSourceAccountId(-1L));
    }

    @Test
    public void helperGivesTheLevelNamedAfterThePersonsCity() {
        // INSERT IGNORE keeps any existing row with this fixed programme id instead of failing on
        // it.
        jdbc().update("INSERT IGNORE INTO loyaltydb.program (id, name) VALUES (?, 'Reserve programme')",
                ReserveOutLoyaltyHelper.RO_LOYALTY_PROGRAM_ID);
        // The level is named after the city's display name, which is what the helper is expected
        // to match.
        jdbc().update("INSERT INTO loyaltydb.level (id, name, program_id) VALUES (?, 'Riyadh', ?)", 7L,
                ReserveOutLoyaltyHelper.RO_LOYALTY_PROGRAM_ID);
        CityEntity riyadh = new CityEntity();
        riyadh.setDisplayName("Riyadh");
        CityEntity jeddah = new CityEntity();
        jeddah.setDisplayName("Jeddah");
        persist(riyadh, jeddah);
        // The person is left unsaved; the test varies only its city id.
        PersonEntity person = new PersonEntity();
        person.setCityId(riyadh.getId());
        assertEquals(7L, tx(() -> helper.getPersonLevel(person)).getId());
        person.setCityId(jeddah.getId());
        // No level is named after the second city, so the lookup gives null.
        assertNull(tx(() -> helper.getPersonLevel(person)));
    }

    @Test
    public void searchesMembers() {
        Shop shop = new Shop();
        String name = unique("Nadia ");
        // The email uses dots in place of the space and a capital E, and the phone is built from
        // the name's hash, so each search below has a single distinct target.
        MemberEntity member = tx(() -> service.addProgramMember(shop.program.getId(),
                person(name, name.replace(' ', '.') + "@Example.com", "+966" + name.hashCode()), shop.level));
        MemberEntity other = shop.member();
        MemberCardEntity card = new MemberCardEntity();
        card.setMember(member);
        card.setNameOnCard(name + " gold");
        cardRepository.save(card);

        // Patterns for the upper-cased name, the lower-cased email and the phone suffix must each
        // find only this member, so name and email matching ignore case.
        for (String query : new String[] {"%" + name.toUpperCase() + "%", "%" + name.replace(' ', '.') + "@example%",
                "%" + name.hashCode()}) {
            assertEquals(query, Arrays.asList(member.getId()), memberRepository.searchByPhoneOrEmailOrName(query, PAGE)
                    .getContent().stream().map(MemberEntity::getId).collect(Collectors.toList()));
        }
        // The card search is expected to find the member by card name in another case, by card id,
        // or by member id given as text.
        for (String query : new String[] {"%" + name + " GOLD", String.valueOf(card.getId()), String.valueOf(member.getId())}) {
            assertEquals(query, 1, memberRepository.searchByPhoneOrEmailOrNameOrCard(shop.program, query, PAGE).getTotalElements());
        }
        assertEquals(member.getId(), memberRepository.findOneByProgramAndCardId(shop.program, card.getId()).getId());
        // toString is called inside tx, while the loaded member is still managed.
        assertTrue(tx(() -> memberRepository.findOne(member.getId()).toString()).contains(name));
        assertEquals(member.getId(), memberRepository.findOneByProgramIdAndPerson(shop.program.getId(), member.getPerson()).getId());
        assertEquals(member.getId(), memberRepository.findOneByProgramAndEmailAddress(shop.program,
                member.getPerson().getContact().getDefaultEmail().getEmailAddress()).getId());
        assertEquals(2, memberRepository.findAllByProgramAndPerson(shop.program,
                Arrays.asList(member.getPerson(), other.getPerson())).size());
        // The fixture's program is new, so it holds only the two members made here.
        assertEquals(2, memberRepository.findAllByProgram(shop.program, PAGE).getTotalElements());
    }

    @Test
    public void reviewsLevelsBySpendingInTheWindow() {
        Shop shop = new Shop();
        // A one-point bonus, so each action leaves a credit transaction whose approval the SQL
        // below can set.
        persist(shop.bonus(BonusMDEntity.BonusType.FIXED, 1));
        MemberEntity below = shop.member();
        MemberEntity at = shop.member();
        MemberEntity above = shop.member();
        MemberEntity recentlyMoved = shop.member();
        // Spending per member: 99, 60 + 40 = 100, 150 and 10.
        act(shop, below, 99, "a");
        act(shop, at, 60, "b");
        act(shop, at, 40, "c");
        act(shop, above, 150, "d");
        act(shop, recentlyMoved, 10, "e");
        // Approved by SQL, since the service leaves new credits pending.
        jdbc().update("UPDATE loyaltydb.member_transaction SET approval_status = 'APPROVED' WHERE member_id IN (?, ?, ?, ?)",
                below.getId(), at.getId(), above.getId(), recentlyMoved.getId());
        // Three members last changed level a year ago. recentlyMoved changed level only a month
        // ago, and the test expects it to be left out of the downgrade list even though it spent
        // only 10.
        jdbc().update("UPDATE loyaltydb.member SET last_level_update = NOW() - INTERVAL 1 YEAR WHERE id IN (?, ?, ?)",
                below.getId(), at.getId(), above.getId());
        jdbc().update("UPDATE loyaltydb.member SET last_level_update = NOW() - INTERVAL 1 MONTH WHERE id = ?", recentlyMoved.getId());
        // Tomorrow's date, so that today's actions fall before it.
        String date = new LocalDate().plusDays(1).toString();
        long program = shop.program.getId();
        long level = shop.level.getId();

        // With 100 as the bound, 99 counts as below it and exactly 100 as reaching it. So below is
        // downgraded, and at and above are upgraded. Only at (100) lies inside the maintained
        // range of 100 to 149; above (150) does not.
        assertEquals(Arrays.asList(below.getId()), ids(memberRepository.findAllRequiredDowngradeByProgramAndLevel(date, program, level, date, 100)));
        assertEquals(Arrays.asList(at.getId(), above.getId()), ids(memberRepository.findAllRequiredUpgradeByProgramAndLevel(date, program, level, date, 100)));
        assertEquals(Arrays.asList(at.getId()), ids(memberRepository.findAllMaintainedByProgramAndLevel(date, program, level, date, 100, 149)));
    }

    @Test
    public void findsCreditsToProvisionAndToSpend() {
        Shop shop = new Shop();
        // Pairs of points and months to expiry: 10/3, 20/1, 30/2, 40/4 and 50/5, so one action
        // yields five credits.
        int[][] bonuses = {{10, 3}, {20, 1}, {30, 2}, {40, 4}, {50, 5}};
        for (int[] bonus : bonuses) {
            BonusMDEntity entity = shop.bonus(BonusMDEntity.BonusType.FIXED, bonus[0]);
            entity.setMonthsToExpiry(bonus[1]);
            persist(entity);
        }
        String name = unique("Omar ");
        MemberEntity member = tx(() -> service.addProgramMember(shop.program.getId(), person(name, name + "@x", "1"), shop.level));
        act(shop, member, 1, unique("receipt-"));

        List<CreditTransactionEntity> pending = tx(() -> transactionRepository.findAllAccountUnprovisionedCredits(shop.account));
        // Credits come back soonest expiry first: 20 (1 month), 30 (2), 10 (3), 40 (4), 50 (5).
        assertEquals(Arrays.asList(20, 30, 10, 40, 50), pending.stream().map(CreditTransactionEntity::getAmount).collect(Collectors.toList()));
        assertEquals(5, tx(() -> transactionRepository.findAllAccountUnprovisionedCreditsBySource(shop.account,
                Arrays.asList(shop.source.getId()))).size());
        // -1 is no source, so nothing is returned.
        assertEquals(0, tx(() -> transactionRepository.findAllAccountUnprovisionedCreditsBySource(shop.account,
                Arrays.asList(-1L))).size());
        // The lower-cased name pattern finds all five credits; the bare % matches more, but the
        // two-row page caps the result at 2.
        assertEquals(5, tx(() -> transactionRepository.searchByNameOrExternalId("%" + name.toLowerCase() + "%", PAGE)).size());
        assertEquals(2, tx(() -> transactionRepository.searchByNameOrExternalId("%", new PageRequest(0, 2))).size());

        // 10 stays pending, 40 is used up, 50 has expired: 20 then 30 are left to spend
        jdbc().update("UPDATE loyaltydb.member_transaction SET approval_status = 'APPROVED', consumed = IF(amount = 40, 40, 5),"
                + " expiration = IF(amount = 50, CURRENT_DATE - INTERVAL 1 DAY, expiration) WHERE member_id = ? AND amount <> 10", member.getId());
        assertEquals(Arrays.asList(20, 30), transactionRepository.getMemberAvailableCredits(member).stream()
                .map(CreditTransactionEntity::getAmount).collect(Collectors.toList()));
        // After approval only the pending 10 is still unprovisioned, so 5 - 1 = 4 credits have
        // left the list.
        assertEquals(4, pending.size() - tx(() -> transactionRepository.findAllAccountUnprovisionedCredits(shop.account)).size());
    }

    @Test
    public void looksUpTheSetUp() {
        Shop shop = new Shop();
        AccountEntity second = new AccountEntity();
        second.setName("A first by name");
        second.setActive(true);
        AccountEntity closed = new AccountEntity();
        closed.setName("Closed account");
        persist(second, closed);
        // Results are ordered by name, so second, named to sort first, comes before the shop's
        // account; closed, which was never set active, is left out.
        assertEquals(Arrays.asList(second.getId(), shop.account.getId()), accountRepository.findByIdIn(
                Arrays.asList(shop.account.getId(), second.getId(), closed.getId())).stream().map(AccountEntity::getId).collect(Collectors.toList()));

        assertEquals("redeem", actionRepository.get(shop.redeem.getId()).getName());
        // The shop's purchase and redeem actions, found first by account id and then by account.
        assertEquals(2, actionRepository.getAccountActions(shop.account.getId()).size());
        assertEquals(2, actionRepository.getAccountActions(shop.account).size());
        assertEquals(shop.purchase.getId(), actionRepository.getAccountActionByName(shop.account, "purchase").getId());
        // Found through the program of the action's account.
        assertEquals(shop.redeem.getId(), actionRepository.findOneByProgramAndName(shop.program, "redeem").getId());
        assertEquals(Arrays.asList(shop.level.getId()), levelRepository.findAllByProgram(shop.program).stream()
                .map(l -> l.getId()).collect(Collectors.toList()));
        assertEquals(shop.level.getId(), levelRepository.findOneByProgramAndName(shop.program, shop.level.getName()).getId());
        MemberCardTemplateEntity template = new MemberCardTemplateEntity();
        template.setProgram(shop.program);
        persist(template);
        // Compared with a set, so the query is expected to return a set holding just the one
        // template.
        assertEquals(Collections.singleton(template), templateRepository.findAllByProgram(shop.program));

        VoucherActionResultEntity voucherResult = result(new VoucherActionResultEntity(), shop.purchase);
        AchievementMDEntity achievement = result(new AchievementMDEntity(), shop.purchase);
        persist(voucherResult, achievement);
        VoucherEntity[] vouchers = new VoucherEntity[3];
        for (int i = 0; i < 3; i++) {
            vouchers[i] = new VoucherEntity();
            vouchers[i].setVoucherActionResult(voucherResult);
            vouchers[i].setActive(i > 0);
            // Voucher 0 is inactive, voucher 1 is active with limit 0, and voucher 2 is active
            // with no limit. Only voucher 2 is found, so a zero limit excludes a voucher and a
            // null limit does not.
            vouchers[i].setLimit(i == 1 ? 0 : null);
            persist(vouchers[i]);
        }
        assertEquals(Arrays.asList(vouchers[2]), voucherRepository.findActiveVoucher(voucherResult, PAGE).getContent());
        MemberEntity member = shop.member();
        // One purchase gives the member a voucher of this result, and also the achievement, which
        // has no rule.
        MemberActionEntity action = act(shop, member, 1, "v");
        assertEquals(Long.valueOf(1), memberVoucherRepository.getGivenVoucherCount(member, voucherResult));
        assertEquals(vouchers[2].getId(), (long) tx(() -> memberVoucherRepository.getMemberVouchers(member, voucherResult, PAGE)
                .get(0).getVoucher().getId()));
        long memberAchievementId = memberAchievementRepository.getForMemberActionId(action.getId()).get(0).getId();
        assertEquals(achievement.getId(), (long) tx(() -> memberAchievementRepository.get(memberAchievementId).getAchievement().getId()));
    }

    @Test
    public void readsActionPointStatesAndCardDebits() {
        Shop shop = new Shop();
        // A 50-point credit expiring in a month, which the service leaves pending.
        BonusMDEntity bonus = shop.bonus(BonusMDEntity.BonusType.FIXED, 50);
        bonus.setMonthsToExpiry(1);
        persist(bonus);
        MemberEntity member = shop.member();
        MemberActionEntity action = act(shop, member, 1, "s");
        MemberActionEntity pending = memberActionRepository.findOne(action.getId());
        assertEquals(Integer.valueOf(50), pending.getPoints());
        assertTrue(pending.isNotApproved());
        assertFalse(pending.isPartiallyConsumed());

        String update = "UPDATE loyaltydb.member_transaction SET approval_status = 'APPROVED', consumed = ?, expiration = ? WHERE member_action_id = ?";
        // 20 of the 50 points consumed and expiring today: the credit is approved, partly
        // consumed, and not yet expired on its last day.
        jdbc().update(update, 20, new LocalDate().toString(), action.getId());
        MemberActionEntity partly = memberActionRepository.findOne(action.getId());
        assertFalse(partly.isNotApproved());
        assertTrue(partly.isPartiallyConsumed());
        assertFalse(partly.isFullyConsumed());
        assertFalse(partly.isExpired());
        // All 50 points consumed, and expired since yesterday.
        jdbc().update(update, 50, new LocalDate().minusDays(1).toString(), action.getId());
        MemberActionEntity spent = memberActionRepository.findOne(action.getId());
        assertTrue(spent.isFullyConsumed());
        assertTrue(spent.isExpired());

        MemberCardEntity card = new MemberCardEntity();
        card.setActive(true);
        card.setIssued(true);
        card.setDebitable(true);
        // An active, issued and debitable card expiring tomorrow can be debited; one expiring
        // today cannot, unlike a credit, which is not expired on its expiry day.
        card.setExpiration(new LocalDate().plusDays(1));
        assertTrue(card.isDebitPossible());
        card.setExpiration(new LocalDate());
        assertFalse(card.isDebitPossible());
        card.setExpiration(new LocalDate().plusDays(1));
        card.setDebitable(false);
        assertFalse(card.isDebitPossible());
    }
}
