/*
 * Checks two side effects of recording a member action: the messages sent when its events are
 * published, and the audit rows written when members and transactions change. The notify helper
 * reloads the action inside a transaction, builds three events that carry the action and two that
 * carry its account and member, publishes them in a fixed order and returns the gateway's log
 * lines. The first test compares those lines with one email and one SMS per event. The second
 * reads the audit tables over JDBC and joins audit_log to see who made each revision.
 */
package com.ro.lib.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ro.lib.auth.service.AuthContext;
import com.ro.lib.loyalty.entity.AccountEntity;
import com.ro.lib.loyalty.entity.BonusMDEntity;
import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.TransactionEntity;
import com.ro.lib.loyalty.event.CreditEvent;
import com.ro.lib.loyalty.event.DebitEvent;
import com.ro.lib.loyalty.event.SignUpEvent;
import com.ro.lib.loyalty.event.UpdateDataEvent;
import com.ro.lib.loyalty.event.VoucherEvent;
import com.ro.lib.loyalty.repo.MemberActionRepository;
import com.ro.lib.loyalty.repo.TransactionRepository;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;
import com.ro.lib.marketing.gateway.MessageGateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

public class NotificationAndAuditTest extends DatabaseTest {

    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private MemberActionRepository memberActionRepository;
    @Autowired
    private TransactionRepository transactionRepository;

    /**
     * Publishes the five events of one member action through the context and returns what the
     * gateway was asked to send.
     */
    private List<String> notify(MemberActionEntity action) {
        return logged(MessageGateway.class, () -> tx(() -> {
            // The action is reloaded by id so that it and the account and member read from it
            // belong to the transaction that publishes the events.
            MemberActionEntity memberAction = memberActionRepository.findOne(action.getId());
            AccountEntity account = memberAction.getAccount();
            MemberEntity member = memberAction.getMember();
            CreditEvent credit = new CreditEvent();
            credit.setMemberAction(memberAction);
            DebitEvent debit = new DebitEvent();
            debit.setMemberAction(memberAction);
            VoucherEvent voucher = new VoucherEvent();
            voucher.setMemberAction(memberAction);
            SignUpEvent signUp = new SignUpEvent();
            signUp.setAccount(account);
            signUp.setMember(member);
            UpdateDataEvent update = new UpdateDataEvent();
            update.setAccount(account);
            update.setMember(member);
            // The publishing order fixes the order of the logged lines, and the first test
            // compares them as an ordered list.
            for (CommApplicationEvent event : Arrays.asList(credit, debit, voucher, signUp, update)) {
                publisher.publishEvent(event);
            }
            return null;
        }));
    }

    @Test
    public void sendsEachEventsMessageToTheMember() {
        Shop shop = new Shop();
        Shop silentShop = new Shop();
        // Gives shop one behavior for every event type, each with a message naming the event.
        // silentShop gets no behaviors, which is the contrast checked at the end.
        for (BehaviorEntity.BehaviorEvent event : BehaviorEntity.BehaviorEvent.values()) {
            BehaviorEntity behavior = new BehaviorEntity();
            behavior.setClient(shop.client);
            behavior.setEvent(event);
            behavior.setMessage("message of " + event);
            persist(behavior);
        }
        MemberEntity member = shop.member();
        MemberActionEntity action = tx(() -> service.addMemberAction(shop.source.getId(), member, shop.purchase,
                "order", null));
        String email = member.getPerson().getContact().getDefaultEmail().getEmailAddress();
        String phone = member.getPerson().getContact().getDefaultPhone().getNumber();

        List<String> expected = new ArrayList<>();
        // This follows the same order that notify publishes in. Each event adds its email line
        // before its SMS line, so five events give ten expected lines.
        for (String event : new String[] {"CREDIT_EVENT", "DEBIT_EVENT", "VOUCHER_EVENT", "SIGNUP_EVENT", "UPDATE_DATE_EVENT"}) {
            expected.add("email to " + email + ": message of " + event);
            expected.add("sms to " + phone + ": message of " + event);
        }
        assertEquals(expected, notify(action));

        MemberEntity silentMember = silentShop.member();
        MemberActionEntity silentAction = tx(() -> service.addMemberAction(silentShop.source.getId(), silentMember,
                silentShop.purchase, "order", null));
        // The silent shop's client has no behaviors, so its member's action is expected to send
        // nothing at all.
        assertEquals(new ArrayList<String>(), notify(silentAction));
    }

    @Test
    public void auditsMembersAndTransactionsWithWhoChangedThem() {
        Shop shop = new Shop();
        persist(shop.bonus(BonusMDEntity.BonusType.FIXED, 10));
        MemberEntity member = shop.member();
        MemberActionEntity action = tx(() -> service.addMemberAction(shop.source.getId(), member, shop.purchase,
                "order", null));
        // The member's revision is written while nobody is set in AuthContext, so its audit_log
        // row is expected to carry a null principal_id.
        Map<String, Object> memberRevision = jdbc().queryForMap("SELECT m.active, a.principal_id FROM loyaltydb.member_AUD m"
                + " INNER JOIN loyaltydb.audit_log a ON a.id = m.REV WHERE m.id = ?", member.getId());
        assertEquals(true, memberRevision.get("active"));
        assertNull(memberRevision.get("principal_id"));

        // Marks principal 77 as signed in on this thread only for the approval below. The finally
        // block clears it so that later code on the thread again sees nobody.
        AuthContext.setCurrentAuthenticationDetails(new AuthContext.AuthenticationDetails(77L));
        try {
            tx(() -> {
                TransactionEntity credit = memberActionRepository.findOne(action.getId()).getTransactions().get(0);
                credit.setStatus(TransactionEntity.ApprovalStatus.APPROVED);
                return transactionRepository.saveAndFlush(credit);
            });
        } finally {
            AuthContext.setCurrentAuthenticationDetails(null);
        }
        // The transaction already has a revision from its creation, so ordering by REV descending
        // and taking one row picks the approval's revision. The subquery expects exactly one
        // transaction row for the action.
        Map<String, Object> creditRevision = jdbc().queryForMap("SELECT t.approval_status, a.principal_id"
                + " FROM loyaltydb.member_transaction_AUD t INNER JOIN loyaltydb.audit_log a ON a.id = t.REV"
                + " WHERE t.id = (SELECT id FROM loyaltydb.member_transaction WHERE member_action_id = ?)"
                + " ORDER BY t.REV DESC LIMIT 1", action.getId());
        assertEquals("APPROVED", creditRevision.get("approval_status"));
        // The column is read through Number because the driver may return it as an Integer or a
        // Long.
        assertEquals(77L, ((Number) creditRevision.get("principal_id")).longValue());
    }
}
