/*
 * Runs a loyalty program: it enrolls people as program members, records the actions a source
 * reports for a member, turns each action into awards, and redeems points against earlier credits.
 * Each action goes through addMemberAction. That method checks that the source, member and action
 * belong together, caps the value, saves the action and its extra key/value data, then hands it to
 * processMemberActionAwards, which dispatches achievements, bonus credits and vouchers. Redemption
 * runs that same path with redeem set, then writes a negative debit and spreads it over the
 * member's unconsumed credits. Sums read from the repositories are returned as zero when the query
 * yields null.
 */
package com.ro.lib.loyalty.service;

import com.ro.lib.auth.service.PrincipalService;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.repo.PersonRepository;
import com.ro.lib.loyalty.entity.AccountEntity;
import com.ro.lib.loyalty.entity.AchievementMDEntity;
import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.ActionResultEntity;
import com.ro.lib.loyalty.entity.BonusMDEntity;
import com.ro.lib.loyalty.entity.CreditTransactionEntity;
import com.ro.lib.loyalty.entity.DebitMDEntity;
import com.ro.lib.loyalty.entity.DebitTransactionEntity;
import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.MemberAchievementEntity;
import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberActionExtraDataEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.MemberVoucherEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;
import com.ro.lib.loyalty.entity.SourceEntity;
import com.ro.lib.loyalty.entity.TransactionEntity;
import com.ro.lib.loyalty.entity.VoucherActionResultEntity;
import com.ro.lib.loyalty.entity.VoucherEntity;
import com.ro.lib.loyalty.exception.InsufficientBalanceException;
import com.ro.lib.loyalty.exception.InvalidCreditValueException;
import com.ro.lib.loyalty.exception.InvalidLoyaltyActionException;
import com.ro.lib.loyalty.exception.InvalidLoyaltyMemberException;
import com.ro.lib.loyalty.exception.InvalidLoyaltySourceException;
import com.ro.lib.loyalty.repo.ActionRepository;
import com.ro.lib.loyalty.repo.AwardRepository;
import com.ro.lib.loyalty.repo.MemberAchievementRepository;
import com.ro.lib.loyalty.repo.MemberActionExtraDataRepository;
import com.ro.lib.loyalty.repo.MemberActionRepository;
import com.ro.lib.loyalty.repo.MemberRepository;
import com.ro.lib.loyalty.repo.MemberVoucherRepository;
import com.ro.lib.loyalty.repo.ProgramRepository;
import com.ro.lib.loyalty.repo.SourceRepository;
import com.ro.lib.loyalty.repo.TransactionRepository;
import com.ro.lib.loyalty.repo.VoucherRepository;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class LoyaltyService {
    /**
     * Most vouchers one member can receive from a single voucher action result;
     * processMemberActionVoucher stops once the given count reaches it.
     */
    private static final int VOUCHER_LIMIT = 3;
    @Autowired
    private ProgramRepository programRepository;
    @Autowired
    private SourceRepository sourceRepo;
    @Autowired
    private MemberRepository memberRepo;
    @Autowired
    private PersonRepository personRepository;
    @Autowired
    private ActionRepository actionRepo;
    @Autowired
    private MemberActionRepository memberActionRepo;
    @Autowired
    private MemberAchievementRepository memberAchievementRepo;
    @Autowired
    private AwardRepository awardRepo;
    @Autowired
    private TransactionRepository transactionRepo;
    @Autowired
    private MemberActionExtraDataRepository memberActionExtraDataRepo;
    @Autowired
    private VoucherRepository voucherRepository;
    @Autowired
    private MemberVoucherRepository memberVoucherRepository;
    /**
     * Used only by updateMemberPassword.
     */
    @Autowired
    private PrincipalService principalService;

    public MemberEntity getProgramMember(long programId, long memberId) {
        return memberRepo.findOneByProgramIdAndMemberId(programId, memberId);
    }

    /**
     * Calls the person's preUpdate hook and saves the person first, so the new member references a
     * persisted person. The member starts active, at the given level, with today as its since
     * date, and the program is looked up by id and set as found.
     */
    public MemberEntity addProgramMember(long programId, PersonEntity person, LevelEntity level) {
        ProgramEntity program = programRepository.findOne(programId);
        person.preUpdate();
        person = personRepository.saveAndFlush(person);
        MemberEntity member = new MemberEntity();
        member.setActive(true);
        member.setLevel(level);
        member.setPerson(person);
        member.setProgram(program);
        member.setSince(new LocalDate());
        member = memberRepo.saveAndFlush(member);
        return member;
    }

    /**
     * Resolves a source by id and throws InvalidLoyaltySourceException when none exists, so
     * callers that go through here never continue with a null source.
     */
    public SourceEntity getSourceEntity(long sourceId) {
        SourceEntity entity = sourceRepo.findOne(sourceId);
        if (entity == null) {
            throw new InvalidLoyaltySourceException("%d is an invalid loyalty source id", sourceId);
        }
        return entity;
    }

    /**
     * Returns the member's own achievement collection once the source's program matches the
     * member's program; a mismatch throws InvalidLoyaltyMemberException from the check.
     */
    public List<MemberAchievementEntity> getMemberAchievements(long sourceId, MemberEntity member) {
        if (securityMemberCheck(sourceId, member)) {
            return member.getMemberAchievements();
        }
        return null;
    }

    /**
     * Plain action with a value of 0 and no note, recorded as earned rather than redeemed.
     */
    public MemberActionEntity addMemberAction(long sourceId, MemberEntity member, ActionEntity action,
                                              String externalId, Map<String, String> extra) {
        return addMemberAction(sourceId, member, action,
                0F, externalId, extra, null, false);
    }

    /**
     * Action with an explicit value and note, recorded as earned, so the value is stored without
     * applying the source's redemption rate.
     */
    public MemberActionEntity addMemberAction(long sourceId, MemberEntity member, ActionEntity action,
                                              Float value,
                                              String externalId, Map<String, String> extra, String note) {
        return addMemberAction(sourceId, member, action,
                value, externalId, extra, note, false);
    }

    /**
     * The order matters: the source is resolved, which throws if it is unknown, the member and
     * action are checked against the source's account, and the value is capped before anything is
     * written. Example: with a maximum of 100, a redeem with value 50 at rate 2.5 gives 125 and
     * throws, while the same value without redeem passes.
     */
    public MemberActionEntity addMemberAction(long sourceId, MemberEntity member, ActionEntity action,
                                              Float value,
                                              String externalId, Map<String, String> extra, String note, boolean redeem) {
        SourceEntity source = getSourceEntity(sourceId);

        if (!securityMemberCheck(source, member)) {
            return null;
        }

        if (!securityActionCheck(source, action)) {
            return null;
        }

        Float maxActionValue = member.getProgram().getMaxActionValue();
        // With redeem set the limit applies to the converted value (value times redemption rate),
        // not to the raw points; a null maximum means no limit.
        if (maxActionValue != null &&
                maxActionValue < (redeem ? value * source.getRedemptionRate() : value)) {
            throw new InvalidCreditValueException("Invalid credit value of %.2f, it is more than the max value of %.2f",
                    redeem ? value * source.getRedemptionRate() : value, maxActionValue);
        }

        // The action takes its account from the source and records the member's current level and
        // the current time; the extra and transaction lists start empty so later steps can append
        // to them.
        MemberActionEntity memberAction = new MemberActionEntity();
        memberAction.setAction(action);
        memberAction.setSource(source);
        memberAction.setMember(member);
        memberAction.setAccount(source.getAccount());
        memberAction.setValue(redeem ? value * source.getRedemptionRate() : value);
        memberAction.setExternalId(externalId);
        memberAction.setExtra(new LinkedList<>());
        memberAction.setNote(note);
        memberAction.setTransactions(new LinkedList<>());
        memberAction.setLevel(member.getLevel());
        memberAction.setCreateTimestamp(new LocalDateTime());
        // Saved before the extras and awards, because each of those entities references the
        // persisted action.
        memberAction = memberActionRepo.saveAndFlush(memberAction);
        // Each map entry becomes one extra-data row linked to the action and added to its extra
        // list; a null or empty map adds none.
        if (extra != null && extra.size() > 0) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                MemberActionExtraDataEntity extraEntry = new MemberActionExtraDataEntity();
                extraEntry.setMemberAction(memberAction);
                extraEntry.setKey(entry.getKey());
                extraEntry.setValue(entry.getValue());
                memberAction.getExtra().add(extraEntry);
                memberActionExtraDataRepo.saveAndFlush(extraEntry);
            }

        }

        // Awards are processed after the extras are attached to the action's extra list, so they
        // are in place when applicability is evaluated.
        processMemberActionAwards(memberAction);
        // Reloads the action by id, so the caller receives what the repository returns after the
        // award rows were written rather than the instance built above.
        memberAction = memberActionRepo.findOne(memberAction.getId());
        return memberAction;
    }

    /**
     * Achievements recorded against one specific action, as written by
     * processMemberActionAchievement.
     */
    public List<MemberAchievementEntity> getMemberAchievements(MemberActionEntity memberAction) {
        return memberAchievementRepo.getForMemberActionId(memberAction.getId());
    }

    public List<TransactionEntity> getMemberTransactions(long programId, long memberId) {
        return transactionRepo.getMemberTransactions(programId, memberId);
    }

    public Page<MemberActionEntity> getMemberActions(ProgramEntity program, MemberEntity member, PageRequest page) {
        return memberActionRepo.findMemberTransactions(program, member, page);
    }

    /**
     * The start bound is midnight at the start of the start date.
     */
    public List<MemberActionEntity> getMemberActions(long memberId, LocalDate start, LocalDate end) {
        LocalTime time = new LocalTime(0, 0);
        // The end bound is 23:59:59 of the end date, so that day is included, as in
        // getMemberActionsValue.
        return memberActionRepo.getMemberActions(memberId, start.toLocalDateTime(time), end.toLocalDateTime(new LocalTime(23, 59, 59)));
    }

    public int getMemberActionsValue(long memberId, LocalDate start, LocalDate end) {
        LocalTime startTime = new LocalTime(0, 0);
        // The end bound is 23:59:59 of the end date, so that day is included; the sum is
        // truncated to an int and a null sum reads as 0.
        LocalTime endTime = new LocalTime(23, 59, 59);
        Double value = memberActionRepo.getMemberActionsValue(memberId, start.toLocalDateTime(startTime), end.toLocalDateTime(endTime));
        return value == null ? 0 : value.intValue();
    }

    /**
     * Only REDEEM actions are accepted, and the sign of points is dropped, so a negative amount
     * redeems the same as a positive one. The balance check compares whole points, and the
     * exception message divides by the program's decimal factor only for display; for example, a
     * balance of 250 with decimal 100 reads as 2.50.
     */
    public DebitTransactionEntity redeemPoints(long sourceId, MemberEntity member, ActionEntity action,
                                               int points,
                                               String externalId, Map<String, String> extra,
                                               String note) {
        if (action.getType() != ActionEntity.ActionType.REDEEM) {
            throw new InvalidLoyaltyActionException("Invalid redeem action : (%s)", action.getName());
        }
        points = Math.abs(points);
        if (!securityMemberCheck(sourceId, member)) {
            return null;
        }


        double decimal = member.getProgram().getDecimal();
        int balance = member.getBalance();
        if (balance < points) {
            throw new InsufficientBalanceException("Member point balance of %.2f is less than the required balance of %.2f to complete this transaction",
                    balance / decimal,
                    points / decimal);
        }
        float value = points;
        // Goes through the full action path with redeem set, so the stored value is points times
        // the source's redemption rate, the maximum action value is checked against that product,
        // and any awards configured for the redeem action are applied before the debit exists.
        MemberActionEntity memberAction = addMemberAction(sourceId, member, action,
                value, externalId, extra, note, true);
        // The debit links to the first result configured for the action, cast to DebitMDEntity, or
        // to no result when the action has none.
        List<ActionResultEntity> actionResults = awardRepo.getActionResults(memberAction.getAction().getId());
        DebitMDEntity debitEntity = null;
        if (actionResults != null && !actionResults.isEmpty()) {
            debitEntity = (DebitMDEntity) actionResults.get(0);
        }
        DebitTransactionEntity debitTrans = new DebitTransactionEntity();
        // Stored as a negative amount, so 150 points gives -150, against the action and member
        // reloaded by id.
        debitTrans.setAmount(-1 * points);
        debitTrans.setType("DEBIT");
        debitTrans.setActionResult(debitEntity);
        debitTrans.setMemberAction(memberActionRepo.get(memberAction.getId()));
        debitTrans.setMember(memberRepo.findOne(memberAction.getMember().getId()));
        debitTrans = transactionRepo.saveAndFlush(debitTrans);
        if (debitTrans == null) {
            return null;
        }

        // Consume available credits until the redeemed points are covered
        int remaining = points;
        // Example: redeeming 150 against credits with 100 and 80 left. The first credit is fully
        // consumed, leaving 50 to cover; the second takes 50 and the loop stops with 30 still
        // unconsumed on it. Every credit touched adds this debit to its debits list.
        List<CreditTransactionEntity> nonConsumedCredits =
                transactionRepo.getMemberAvailableCredits(member);
        for (CreditTransactionEntity creditEntity : nonConsumedCredits) {
            int delta = creditEntity.getAmount() - creditEntity.getConsumed();
            // When the remaining amount exactly equals what a credit has left, the else branch
            // consumes it and ends the loop, so no credit is touched with nothing left to cover.
            if (remaining - delta > 0) {
                remaining -= delta;
                creditEntity.setConsumed(creditEntity.getConsumed() + delta);
                creditEntity.getDebits().add(debitTrans);
                transactionRepo.saveAndFlush(creditEntity);
            } else {
                creditEntity.setConsumed(creditEntity.getConsumed() + remaining);
                creditEntity.getDebits().add(debitTrans);
                transactionRepo.saveAndFlush(creditEntity);
                break;
            }
        }
        return debitTrans;
    }

    /**
     * Dispatches each active result of the action by its runtime type. Bonuses and vouchers tied
     * to a level are skipped unless that level matches the member's current level, while
     * achievements apply at any level; results of other types are ignored.
     */
    private void processMemberActionAwards(MemberActionEntity memberAction) {
        List<ActionResultEntity> awards = awardRepo.getActiveActionResults(memberAction.getAction().getId());
        for (ActionResultEntity award : awards) {
            if (award instanceof AchievementMDEntity) {
                AchievementMDEntity achievement = (AchievementMDEntity) award;
                processMemberActionAchievement(memberAction, achievement);
            } else if (award instanceof BonusMDEntity) {
                BonusMDEntity bonus = (BonusMDEntity) award;
                if (bonus.getLevel() != null && bonus.getLevel().getId() != memberAction.getMember().getLevel().getId()) {
                    continue;
                }
                processMemberActionBonus(memberAction, bonus);
            } else if (award instanceof VoucherActionResultEntity) {
                VoucherActionResultEntity voucher = (VoucherActionResultEntity) award;
                if (voucher.getLevel() != null && voucher.getLevel().getId() != memberAction.getMember().getLevel().getId()) {
                    continue;
                }
                processMemberActionVoucher(memberAction, voucher);
            }
        }
    }

    /**
     * Records one achievement row for the member and action when the achievement reports itself
     * applicable.
     */
    private void processMemberActionAchievement(MemberActionEntity memberAction, AchievementMDEntity achievement) {
        if (achievement.isApplicable(memberAction)) {
            MemberAchievementEntity entity = new MemberAchievementEntity();
            entity.setMember(memberAction.getMember());
            entity.setAchievement(achievement);
            entity.setMemberAction(memberAction);
            memberAchievementRepo.saveAndFlush(entity);
        }
    }

    /**
     * Creates a credit for the amount the bonus computes from the action. Expiry is today plus the
     * bonus's own months when set, otherwise plus the program's months, so a bonus with 6 months
     * issued today expires six months from today. The saved credit is also appended to the
     * action's transaction list.
     */
    private void processMemberActionBonus(MemberActionEntity memberActionEntity, BonusMDEntity bonusEntity) {
        if (!bonusEntity.isApplicable(memberActionEntity)) {
            return;
        }
        int amount = bonusEntity.getAmount(memberActionEntity);
        Integer monthsToExpiry = bonusEntity.getMonthsToExpiry();
        LocalDate pointExpiration = monthsToExpiry != null
                ? new LocalDate().plusMonths(monthsToExpiry) :
                new LocalDate().plusMonths(memberActionEntity.getAccount().getProgram().getMonthsToExpiry());

        CreditTransactionEntity creditEntity = new CreditTransactionEntity();
        creditEntity.setAmount(amount);
        creditEntity.setExpiration(pointExpiration);
        creditEntity.setMember(memberActionEntity.getMember());
        creditEntity.setMemberAction(memberActionEntity);
        creditEntity.setType("CREDIT");
        creditEntity.setDebits(new ArrayList<>());
        creditEntity.setActionResult(bonusEntity);
        creditEntity = transactionRepo.saveAndFlush(creditEntity);
        memberActionEntity.getTransactions().add(creditEntity);
    }


    /**
     * Gives a member at most one voucher per voucher result per day and at most VOUCHER_LIMIT in
     * total. It first reads the record on the first one-element page of getMemberVouchers and
     * stops if that record was created today, then checks the given count.
     */
    private void processMemberActionVoucher(final MemberActionEntity memberActionEntity, final VoucherActionResultEntity voucherActionEntity) {
        if (!voucherActionEntity.isApplicable(memberActionEntity)) {
            return;
        }
        List<MemberVoucherEntity> lastTrans =
                memberVoucherRepository.getMemberVouchers(memberActionEntity.getMember(), voucherActionEntity,
                        new PageRequest(0, 1));
        if (lastTrans.size() > 0 && lastTrans.get(0).getCreateTimestamp().toLocalDate().equals(LocalDate.now())) {
            return;
        }
        Long givenVouchers = memberVoucherRepository.getGivenVoucherCount(memberActionEntity.getMember(),
                voucherActionEntity);
        // A member who has been given VOUCHER_LIMIT (3) vouchers of this result gets no more.
        if (givenVouchers >= VOUCHER_LIMIT) {
            return;
        }
        // The claim is synchronized on this service instance, so two actions handled by it cannot
        // decrement and hand out a voucher at the same time. A null limit is left unchanged,
        // otherwise it drops by one; when no active voucher is found, nothing is recorded.
        synchronized (this) {
            PageRequest page = new PageRequest(0, 1);
            Page<VoucherEntity> claimedVouchers = voucherRepository
                    .findActiveVoucher(voucherActionEntity, page);
            if (claimedVouchers.getNumberOfElements() > 0) {
                VoucherEntity claimedVoucher = claimedVouchers.getContent().get(0);
                if (claimedVoucher.getLimit() != null) {
                    claimedVoucher.setLimit(claimedVoucher.getLimit() - 1);
                }
                voucherRepository.saveAndFlush(claimedVoucher);
                MemberVoucherEntity memberVoucher = new MemberVoucherEntity();
                memberVoucher.setMember(memberActionEntity.getMember());
                memberVoucher.setMemberAction(memberActionEntity);
                memberVoucher.setVoucher(claimedVoucher);
                memberVoucher.setVoucherResult(voucherActionEntity);
                memberVoucherRepository.saveAndFlush(memberVoucher);
            }
        }
    }

    public List<ActionEntity> getActionEntities(AccountEntity account) {
        return actionRepo.getAccountActions(account);
    }

    /**
     * Passes only when the source's account belongs to the member's program; otherwise it throws,
     * so its result is true whenever it returns.
     */
    private boolean securityMemberCheck(final SourceEntity source, final MemberEntity member) {
        if (source.getAccount().getProgram().getId() != member.getProgram().getId()) {
            throw new InvalidLoyaltyMemberException("%d is an invalid member id for program", member.getId());
        }
        return true;
    }

    /**
     * The action must belong to the same account as the source, otherwise
     * InvalidLoyaltyMemberException is thrown with the action id in its message.
     */
    private boolean securityActionCheck(final SourceEntity source, final ActionEntity action) {
        if (action.getAccount().getId() != source.getAccount().getId()) {
            throw new InvalidLoyaltyMemberException("%d is an invalid action id for account", action.getId());
        }
        return true;
    }

    private boolean securityMemberCheck(long sourceId, MemberEntity member) {
        return securityMemberCheck(getSourceEntity(sourceId), member);
    }

    /**
     * Dry run of the bonus part of addMemberAction: it builds an unsaved action with the raw value
     * and sums the amounts of applicable, level-matching bonuses, so bonuses of 10 and 25 give 35.
     * Achievements and vouchers are not counted, no maximum value check or redemption rate is
     * applied, and nothing is written.
     */
    public int getExpectedRewards(long sourceId, MemberEntity member,
                                  ActionEntity action, Float value) {
        SourceEntity source = getSourceEntity(sourceId);
        if (!securityMemberCheck(source, member)) {
            return 0;
        }
        if (!securityActionCheck(source, action)) {
            return 0;
        }
        MemberActionEntity memberAction = new MemberActionEntity();
        memberAction.setAction(action);
        memberAction.setSource(source);
        memberAction.setMember(member);
        memberAction.setAccount(source.getAccount());
        memberAction.setValue(value);
        memberAction.setExtra(new LinkedList<>());
        memberAction.setLevel(member.getLevel());
        memberAction.setCreateTimestamp(new LocalDateTime());
        List<ActionResultEntity> awards = awardRepo.getActiveActionResults(action.getId());
        int amount = 0;
        for (ActionResultEntity award : awards) {
            if (award instanceof BonusMDEntity) {
                BonusMDEntity bonus = (BonusMDEntity) award;
                if ((bonus.getLevel() != null && bonus.getLevel().getId() != member.getLevel().getId())
                        || !bonus.isApplicable(memberAction)) {
                    continue;
                }
                amount += bonus.getAmount(memberAction);
            }
        }
        return amount;
    }

    /**
     * Looks the member up by program and email; a missing member throws only when the flag is set,
     * otherwise null is returned.
     */
    public MemberEntity getMember(ProgramEntity program, String emailAddress, boolean throwExceptionIfNotExist) {
        MemberEntity member = memberRepo.findOneByProgramAndEmailAddress(program, emailAddress);
        if (member == null && throwExceptionIfNotExist) {
            throw new InvalidLoyaltyMemberException("Invalid Email %s", emailAddress);
        }
        return member;
    }

    /**
     * Confirms the member exists, then passes the member id itself to the principal service as the
     * account whose password changes.
     */
    public void updateMemberPassword(long memberId, String newPassword) {
        MemberEntity member = memberRepo.findOne(memberId);
        if (member == null) {
            throw new InvalidLoyaltyMemberException("Invalid member %d", memberId);
        }
        principalService.updatePassword(memberId, newPassword);
    }

    /**
     * A null sum from the repository, for example when no rows match, is returned as 0.
     */
    public double getMemberTotalSpendingByDateAndProgram(long memberId, long programId, LocalDateTime date) {
        Double value = memberActionRepo.getMemberTotalSpendingByDateAndProgram(memberId, programId, date);
        return value == null ? 0 : value;
    }

    /**
     * As above, a null from the repository reads as 0.
     */
    public double getMemberApprovedPointsByDateAndProgram(long memberId, long programId, LocalDateTime date) {
        Double value = memberActionRepo.getMemberApprovedPointsByDateAndProgram(memberId, programId, date);
        return value == null ? 0 : value;
    }

    /**
     * Saves the person before the member, so the member is written against the stored person.
     */
    public MemberEntity updateMember(MemberEntity member) {
        personRepository.saveAndFlush(member.getPerson());
        return memberRepo.saveAndFlush(member);
    }
}
