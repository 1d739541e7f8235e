/*
 * Communication event for a member voucher. It also carries the member action, and email and SMS
 * go to the default email and phone of that action's member's person contact.
 */
package com.ro.lib.loyalty.event;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;
import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberVoucherEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class VoucherEvent extends CommApplicationEvent implements Serializable {

    private static final long serialVersionUID = -26104183377066492L;

    /**
     * Carried as event data only. The target getters below read memberAction, not this field.
     */
    private MemberVoucherEntity memberVoucher;
    /**
     * Must be set before either target getter runs, since both walk member, person and contact
     * from it.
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
