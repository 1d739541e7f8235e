/*
 * Carries the account and member of a sign-up, and it answers the email and SMS targets from the
 * default email and phone of the member's person's contact.
 */
package com.ro.lib.loyalty.event;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;
import com.ro.lib.loyalty.entity.AccountEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A member signed up through an account; the member's contact gives the targets.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SignUpEvent extends CommApplicationEvent implements Serializable {

    private static final long serialVersionUID = 2520924417218151385L;

    private AccountEntity account;
    private MemberEntity member;

    @Override
    public EmailEntity getEmailTarget() {
        // Throws NullPointerException if the member, person or contact is null. It returns null
        // when the contact has no email, and the listener then skips the email.
        return member.getPerson().getContact().getDefaultEmail();
    }

    @Override
    public PhoneEntity getSmsTarget() {
        // Returns null when the contact has no phones, and the listener then sends no SMS.
        return member.getPerson().getContact().getDefaultPhone();
    }

}
