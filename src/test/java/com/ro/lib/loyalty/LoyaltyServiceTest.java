/*
 * Drives the loyalty service end to end: signing members up and updating them, recording actions
 * with the credits, achievements and vouchers they award, refusing invalid actions, redeeming
 * points, reading history and changing passwords. Each test builds its own Shop. act reloads the
 * member by id in the same transaction as the service call, so the service sees the committed
 * balance rather than a stale copy. New credits stay pending until approveCredits approves them by
 * SQL, and both redemption and the approved-only totals depend on that step.
 */
package com.ro.lib.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ro.lib.auth.service.PrincipalService;
import com.ro.lib.loyalty.entity.AccountEntity;
import com.ro.lib.loyalty.entity.AchievementMDEntity;
import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.BonusMDEntity;
import com.ro.lib.loyalty.entity.CreditTransactionEntity;
import com.ro.lib.loyalty.entity.DebitTransactionEntity;
import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberActionExtraDataEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.TransactionEntity;
import com.ro.lib.loyalty.entity.VoucherActionResultEntity;
import com.ro.lib.loyalty.entity.VoucherEntity;
import com.ro.lib.loyalty.exception.InsufficientBalanceException;
import com.ro.lib.loyalty.exception.InvalidCreditValueException;
import com.ro.lib.loyalty.exception.InvalidLoyaltyActionException;
import com.ro.lib.loyalty.exception.InvalidLoyaltyMemberException;
import com.ro.lib.loyalty.exception.InvalidLoyaltySourceException;
import com.ro.lib.loyalty.repo.MemberRepository;
import com.ro.lib.loyalty.repo.VoucherRepository;
import com.ro.lib.util.temporal.TemporalRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

public class LoyaltyServiceTest extends DatabaseTest {

    @Autowired
    private MemberRepository memberRepository;
    @Autowired
    private VoucherRepository voucherRepository;

    /**
     * Every action here uses the external id "order" and passes null as the last argument; extra
     * may be null.
     */
    private MemberActionEntity act(Shop shop, MemberEntity member, ActionEntity action, float value, Map<String, String> extra) {
        return tx(() -> service.addMemberAction(shop.source.getId(), memberRepository.findOne(member.getId()), action,
                value, "order", extra, null));
    }

    /**
     * Credits keyed by the id of the action result that produced them. toMap throws on a repeated
     * key, so tests call this only where each result has produced a single credit for the member.
     */
    private Map<Long, CreditTransactionEntity> creditsByResult(Shop shop, MemberEntity member) {
        return tx(() -> service.getMemberTransactions(shop.program.getId(), member.getId()).stream()
                .filter(t -> t instanceof CreditTransactionEntity).map(t -> (CreditTransactionEntity) t)
                .collect(Collectors.toMap(t -> t.getActionResult().getId(), Function.identity())));
    }

    /**
     * Approves every transaction row of the member, whatever its type.
     */
    private void approveCredits(MemberEntity member) {
        jdbc().update("UPDATE loyaltydb.member_transaction SET approval_status = 'APPROVED' WHERE member_id = ?", member.getId());
    }

    @Test
    public void signsUpFindsAndUpdatesAMember() {
        Shop shop = new Shop();
        MemberEntity member = shop.member();
        assertTrue(member.isActive());
        assertEquals(new LocalDate(), member.getSince());
        String email = member.getPerson().getContact().getDefaultEmail().getEmailAddress();
        tx(() -> {
            assertEquals(shop.level.getId(), service.getProgramMember(shop.program.getId(), member.getId()).getLevel().getId());
            // Email lookup ignores case. For an unknown email it gives null when the last flag is
            // false, and throws when the flag is true.
            assertEquals(member.getId(), service.getMember(shop.program, email.toUpperCase(), true).getId());
            assertNull(service.getMember(shop.program, "nobody@example.com", false));
            assertThrows(InvalidLoyaltyMemberException.class, () -> service.getMember(shop.program, "nobody@example.com", true));
            MemberEntity loaded = memberRepository.findOne(member.getId());
            loaded.setSurname("Haddad");
            loaded.getPerson().setName("Sara Haddad");
            // Runs in the same transaction as the lookups; the reload below shows that both the
            // member's surname and its person's name were saved.
            return service.updateMember(loaded);
        });
        MemberEntity updated = tx(() -> memberRepository.findOne(member.getId()));
        assertEquals("Haddad", updated.getSurname());
        assertEquals("Sara Haddad", updated.getPerson().getName());
    }

    @Test
    public void recordsAnActionWithItsExtrasAndAwards() {
        Shop shop = new Shop();
        BonusMDEntity bonus = shop.bonus(BonusMDEntity.BonusType.RELATIVE, 2);
        bonus.setRound(10);
        AchievementMDEntity achievement = result(new AchievementMDEntity(), shop.purchase);
        // Only the rule that matches the action's extra data, shop north, awards its achievement.
        achievement.setRule("extra.shop == 'north'");
        AchievementMDEntity missed = result(new AchievementMDEntity(), shop.purchase);
        missed.setRule("extra.shop == 'south'");
        VoucherActionResultEntity voucherResult = result(new VoucherActionResultEntity(), shop.purchase);
        VoucherEntity voucher = new VoucherEntity();
        voucher.setVoucherActionResult(voucherResult);
        voucher.setActive(true);
        // A limit of 2, which drops to 1 once this action gives out the voucher.
        voucher.setLimit(2);
        persist(bonus, achievement, missed, voucherResult, voucher);
        MemberEntity member = shop.member();

        MemberActionEntity action = act(shop, member, shop.purchase, 47.5f, Collections.singletonMap("shop", "north"));

        Map<Long, CreditTransactionEntity> credits = creditsByResult(shop, member);
        // 47.5 rounds down to 40 in steps of 10, at 2 points each
        assertEquals(80, credits.get(bonus.getId()).getAmount());
        // Neither the bonus nor the account sets an expiry, so the program's 12 months apply.
        assertEquals(new LocalDate().plusMonths(12), credits.get(bonus.getId()).getExpiration());
        // New credits start out pending.
        assertEquals(TransactionEntity.ApprovalStatus.PENDING, credits.get(bonus.getId()).getStatus());
        tx(() -> {
            // The one action stored today, with its extra entry, its achievement and its voucher.
            MemberActionEntity stored = service.getMemberActions(member.getId(), new LocalDate(), new LocalDate()).get(0);
            assertEquals("north", stored.getExtra().get(0).getValue());
            assertEquals(achievement.getId(), service.getMemberAchievements(action).get(0).getAchievement().getId());
            // The missed achievement is not awarded, so the member has one.
            assertEquals(1, service.getMemberAchievements(shop.source.getId(), memberRepository.findOne(member.getId())).size());
            assertEquals(voucher.getId(), stored.getVouchers().get(0).getVoucher().getId());
            assertTrue(stored.toString().contains("externalId=order"));
            return null;
        });
        MemberActionEntity unsaved = new MemberActionEntity();
        MemberActionExtraDataEntity entry = new MemberActionExtraDataEntity();
        entry.setMemberAction(unsaved);
        unsaved.setExtra(Collections.singletonList(entry));
        // An unsaved action whose extra entry refers back to it can still be hashed and found
        // again in a set.
        assertTrue(new HashSet<>(Arrays.asList(unsaved)).contains(unsaved));
        assertEquals(Integer.valueOf(1), voucherRepository.findOne(voucher.getId()).getLimit());
    }

    @Test
    public void refusesActionsThatBreakTheRules() {
        Shop shop = new Shop();
        Shop otherShop = new Shop();
        AccountEntity otherAccount = new AccountEntity();
        otherAccount.setName("other account");
        otherAccount.setProgram(shop.program);
        ActionEntity otherAction = new ActionEntity();
        otherAction.setName("other purchase");
        otherAction.setAccount(otherAccount);
        persist(otherAccount, otherAction);
        MemberEntity member = shop.member();
        MemberEntity stranger = otherShop.member();

        // Id 42 is expected to be refused as a source.
        assertThrows(InvalidLoyaltySourceException.class, () -> tx(() -> service.addMemberAction(42L,
                member, shop.purchase, 1f, "order", null, null)));
        // The stranger belongs to the other shop's program.
        assertThrows(InvalidLoyaltyMemberException.class, () -> act(shop, stranger, shop.purchase, 1f, null));
        // The action belongs to another account of the same program, and the error message names
        // the action id.
        InvalidLoyaltyMemberException wrongAccount = assertThrows(InvalidLoyaltyMemberException.class,
                () -> act(shop, member, otherAction, 1f, null));
        assertEquals(otherAction.getId() + " is an invalid action id for account", wrongAccount.getMessage());
        // 1000.5 is above the program's maximum action value of 1000; exactly 1000 is accepted on
        // the next line.
        assertThrows(InvalidCreditValueException.class, () -> act(shop, member, shop.purchase, 1000.5f, null));
        act(shop, member, shop.purchase, 1000f, null);
    }

    @Test
    public void appliesEachBonusByItsRules() {
        Shop shop = new Shop();
        // An account expiry of 6 months and a level multiplier of 1.5, both set by SQL.
        jdbc().update("UPDATE loyaltydb.account SET months_to_expiry = 6 WHERE id = ?", shop.account.getId());
        jdbc().update("UPDATE loyaltydb.level SET point_multiplier = 1.5 WHERE id = ?", shop.level.getId());
        LevelEntity otherLevel = new LevelEntity();
        otherLevel.setName("Other level");
        otherLevel.setProgram(shop.program);
        BonusMDEntity fixed = shop.bonus(BonusMDEntity.BonusType.FIXED, 10);
        fixed.setMonthsToExpiry(3);
        BonusMDEntity otherLevels = shop.bonus(BonusMDEntity.BonusType.FIXED, 1000);
        otherLevels.setLevel(otherLevel);
        BonusMDEntity multiplied = shop.bonus(BonusMDEntity.BonusType.FIXED, 20);
        multiplied.setUseLevelMultiplier(true);
        multiplied.setLevel(shop.level);
        BonusMDEntity calculated = shop.bonus(BonusMDEntity.BonusType.FIXED, 0);
        calculated.setCalculation("value * 4");
        BonusMDEntity ruled = shop.bonus(BonusMDEntity.BonusType.FIXED, 1000);
        ruled.setRule("value > 100");
        BonusMDEntity past = shop.bonus(BonusMDEntity.BonusType.FIXED, 1000);
        past.setTemporalRule(new TemporalRule(null, new LocalDateTime().minusDays(1)));
        BonusMDEntity inactive = shop.bonus(BonusMDEntity.BonusType.FIXED, 1000);
        inactive.setActive(false);
        persist(otherLevel, fixed, otherLevels, multiplied, calculated, ruled, past, inactive);
        MemberEntity member = shop.member();

        // At value 10 only three bonuses apply: fixed gives 10, multiplied gives 20 × 1.5 = 30,
        // and calculated gives 10 × 4 = 40. The other-level bonus, the ruled one (10 is not >
        // 100), the past one and the inactive one give nothing.
        assertEquals(10 + 30 + 40, (int) tx(() -> service.getExpectedRewards(shop.source.getId(),
                memberRepository.findOne(member.getId()), shop.purchase, 10f)));
        // Expected rewards are computed without creating any credits.
        assertTrue(creditsByResult(shop, member).isEmpty());

        act(shop, member, shop.purchase, 10f, null);

        Map<Long, CreditTransactionEntity> credits = creditsByResult(shop, member);
        assertEquals(3, credits.size());
        assertEquals(10, credits.get(fixed.getId()).getAmount());
        // The bonus's own 3 months win over the account's 6. The calculated bonus sets no expiry
        // of its own, so it takes the account's 6 months rather than the program's 12.
        assertEquals(new LocalDate().plusMonths(3), credits.get(fixed.getId()).getExpiration());
        assertEquals(30, credits.get(multiplied.getId()).getAmount());
        assertEquals(40, credits.get(calculated.getId()).getAmount());
        assertEquals(new LocalDate().plusMonths(6), credits.get(calculated.getId()).getExpiration());
    }

    @Test
    public void givesVouchersOncePerDayWhileAnyAreLeft() {
        Shop shop = new Shop();
        VoucherActionResultEntity voucherResult = result(new VoucherActionResultEntity(), shop.purchase);
        VoucherEntity voucher = new VoucherEntity();
        voucher.setVoucherActionResult(voucherResult);
        voucher.setActive(true);
        voucher.setLimit(2);
        persist(voucherResult, voucher);
        // Counts member_voucher rows directly, so the count includes the rows inserted by SQL
        // below.
        Function<MemberEntity, Long> given = member -> jdbc().queryForObject(
                "SELECT COUNT(*) FROM loyaltydb.member_voucher WHERE member_id = ?", Long.class, member.getId());

        MemberEntity first = shop.member();
        act(shop, first, shop.purchase, 1f, null);
        act(shop, first, shop.purchase, 1f, null);
        // Two actions on one day give one voucher.
        assertEquals(Long.valueOf(1), given.apply(first));
        MemberEntity second = shop.member();
        act(shop, second, shop.purchase, 1f, null);
        // The second member takes the last voucher and leaves the limit at 0, so the third member
        // gets none.
        assertEquals(Integer.valueOf(0), voucherRepository.findOne(voucher.getId()).getLimit());
        MemberEntity third = shop.member();
        act(shop, third, shop.purchase, 1f, null);
        assertEquals(Long.valueOf(0), given.apply(third));

        // a member given three vouchers of this result on earlier days gets no fourth, one given two gets a third
        jdbc().update("UPDATE loyaltydb.voucher SET voucher_limit = NULL WHERE id = ?", voucher.getId());
        MemberEntity two = shop.member();
        MemberEntity three = shop.member();
        for (int i = 0; i < 3; i++) {
            for (MemberEntity member : i < 2 ? new MemberEntity[] {two, three} : new MemberEntity[] {three}) {
                // System.nanoTime serves as the row key. The timestamp is set a day back, which
                // keeps these rows out of today's once-per-day check.
                jdbc().update("INSERT INTO loyaltydb.member_voucher (member_voucher_id, member_id, action_result_id, create_timestamp)"
                        + " VALUES (?, ?, ?, NOW() - INTERVAL 1 DAY)", System.nanoTime(), member.getId(), voucherResult.getId());
            }
        }
        // two goes from 2 vouchers to 3; three stays at 3.
        act(shop, two, shop.purchase, 1f, null);
        act(shop, three, shop.purchase, 1f, null);
        assertEquals(Long.valueOf(3), given.apply(two));
        assertEquals(Long.valueOf(3), given.apply(three));
    }

    @Test
    public void redeemsPointsFromTheSoonestExpiringCredits() {
        Shop shop = new Shop();
        // Credits of 40 expiring in 2 months and 30 expiring in 1 month, 70 in all.
        BonusMDEntity later = shop.bonus(BonusMDEntity.BonusType.FIXED, 40);
        later.setMonthsToExpiry(2);
        BonusMDEntity sooner = shop.bonus(BonusMDEntity.BonusType.FIXED, 30);
        sooner.setMonthsToExpiry(1);
        persist(later, sooner);
        MemberEntity member = shop.member();
        act(shop, member, shop.purchase, 1f, null);
        approveCredits(member);
        Function<Integer, DebitTransactionEntity> redeem = points -> tx(() -> service.redeemPoints(shop.source.getId(),
                memberRepository.findOne(member.getId()), shop.redeem, points, "redeem", null, null));

        assertEquals(Integer.valueOf(70), tx(() -> memberRepository.findOne(member.getId()).getBalance()));
        // The purchase action is not typed REDEEM, and it is refused for redemption.
        assertThrows(InvalidLoyaltyActionException.class, () -> tx(() -> service.redeemPoints(shop.source.getId(),
                memberRepository.findOne(member.getId()), shop.purchase, 10, "redeem", null, null)));
        InsufficientBalanceException tooMuch = assertThrows(InsufficientBalanceException.class, () -> redeem.apply(100));
        // Balances in the message are points divided by the program decimal of 100, so 70 shows as
        // 0.70 and 100 as 1.00.
        assertTrue(tooMuch.getMessage(), tooMuch.getMessage().startsWith("Member point balance of 0.70 is less than the required balance of 1.00"));

        // The 50 points are spent soonest expiry first: all 30 of sooner, then 20 of later, which
        // leaves 20.
        DebitTransactionEntity debit = redeem.apply(50);

        // Debits are stored as negative amounts.
        assertEquals(-50, debit.getAmount());
        // The debit is linked to the debit result set on the redeem action.
        assertEquals(shop.debit.getId(), debit.getActionResult().getId());
        Map<Long, CreditTransactionEntity> credits = creditsByResult(shop, member);
        assertEquals(30, credits.get(sooner.getId()).getConsumed());
        assertTrue(credits.get(sooner.getId()).toString().contains("consumed=30"));
        assertEquals(20, credits.get(later.getId()).getConsumed());
        assertEquals(Integer.valueOf(20), tx(() -> memberRepository.findOne(member.getId()).getBalance()));
        // The transaction history lists the debit with type DEBIT.
        assertTrue(tx(() -> service.getMemberTransactions(shop.program.getId(), member.getId())).stream()
                .anyMatch(t -> t.getId() == debit.getId() && "DEBIT".equals(t.getType())));
    }

    @Test
    public void readsAMembersHistory() {
        Shop shop = new Shop();
        persist(shop.bonus(BonusMDEntity.BonusType.FIXED, 10));
        MemberEntity member = shop.member();
        act(shop, member, shop.purchase, 100f, null);
        approveCredits(member);
        act(shop, member, shop.purchase, 50f, null);
        LocalDate today = new LocalDate();
        LocalDateTime startOfDay = today.toLocalDateTime(LocalTime.MIDNIGHT);

        // Actions are filtered by day: both fall today, and none fall in the two days before.
        assertEquals(2, tx(() -> service.getMemberActions(member.getId(), today, today)).size());
        assertEquals(0, tx(() -> service.getMemberActions(member.getId(), today.minusDays(2), today.minusDays(1))).size());
        assertEquals(2, (long) tx(() -> service.getMemberActions(shop.program, memberRepository.findOne(member.getId()),
                new PageRequest(0, 10)).getTotalElements()));
        // The pending second action is not counted, so the value is 100, not 150.
        assertEquals(100, service.getMemberActionsValue(member.getId(), today, today));
        // Totals since the start of today are spending of 100 and approved points of 10; from
        // tomorrow on, there is nothing.
        assertEquals(100, service.getMemberTotalSpendingByDateAndProgram(member.getId(), shop.program.getId(), startOfDay), 0);
        assertEquals(10, service.getMemberApprovedPointsByDateAndProgram(member.getId(), shop.program.getId(), startOfDay), 0);
        assertEquals(0, service.getMemberTotalSpendingByDateAndProgram(member.getId(), shop.program.getId(), startOfDay.plusDays(1)), 0);
        List<ActionEntity> actions = tx(() -> service.getActionEntities(shop.account));
        // The shop's purchase and redeem actions.
        assertEquals(2, actions.size());
    }

    @Test
    public void changesTheMembersPassword() {
        Shop shop = new Shop();
        MemberEntity member = shop.member();
        InvalidLoyaltyMemberException unknown = assertThrows(InvalidLoyaltyMemberException.class,
                () -> service.updateMemberPassword(-1L, "secret"));
        // An unknown member id fails with a message that names the id.
        assertEquals("Invalid member -1", unknown.getMessage());

        // The password change is logged through PrincipalService's logger, with the member id as
        // the principal.
        assertEquals(Collections.singletonList("password change for principal " + member.getId()),
                logged(PrincipalService.class, () -> service.updateMemberPassword(member.getId(), "secret")));
    }
}
