/*
 * Communication event for a credit on a member action. Email and SMS go to the default email and
 * phone of the contact of the person behind the action's member.
 */
package com.ro.lib.loyalty.event;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;
import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class CreditEvent extends CommApplicationEvent implements Serializable {

    private static final long serialVersionUID = 2861760835807496532L;

    /**
     * Must be set before either target getter runs. Each getter walks member, person and contact
     * from here, so any null link fails with a NullPointerException.
     */
    private MemberActionEntity memberAction;

    @Override
    public EmailEntity getEmailTarget() {
        return memberAction.getMember().getPerson().getContact().getDefaultEmail();
    }

    @Override
    public PhoneEntity getSmsTarget() {
        return memberAction.getMember().getPerson().getContact().getDefaultPhone();
    }

}
