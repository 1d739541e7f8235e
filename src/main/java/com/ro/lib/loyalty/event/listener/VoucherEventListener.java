/*
 * Spring component that ties voucher events to marketing behavior. The base class gets
 * VOUCHER_EVENT, and each event resolves the behavior for the client owning the member action's
 * account.
 */
package com.ro.lib.loyalty.event.listener;

import com.ro.lib.loyalty.event.VoucherEvent;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;

import org.springframework.stereotype.Component;

@Component
public class VoucherEventListener extends AbstractBehaviorEventListener<VoucherEvent> {

    public VoucherEventListener() {
        super(BehaviorEntity.BehaviorEvent.VOUCHER_EVENT);
    }

    @Override
    public BehaviorEntity getBehaviorEntity(VoucherEvent event) {
        // The client is reached through memberAction, not memberVoucher, so memberAction must be
        // set with a non-null account.
        return this.getBehaviorEntity(event.getMemberAction().getAccount().getClient(), BehaviorEntity.BehaviorEvent.VOUCHER_EVENT);
    }

}
