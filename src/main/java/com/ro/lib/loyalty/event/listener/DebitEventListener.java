/*
 * Spring component that ties debit events to marketing behavior. The base class gets DEBIT_EVENT,
 * and each event resolves the behavior for the client owning the member action's account.
 */
package com.ro.lib.loyalty.event.listener;

import com.ro.lib.loyalty.event.DebitEvent;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;

import org.springframework.stereotype.Component;

@Component
public class DebitEventListener extends AbstractBehaviorEventListener<DebitEvent> {

    public DebitEventListener() {
        super(BehaviorEntity.BehaviorEvent.DEBIT_EVENT);
    }

    @Override
    public BehaviorEntity getBehaviorEntity(DebitEvent event) {
        // The path member action → account → client must be non-null at every link, or this throws
        // before the lookup.
        return this.getBehaviorEntity(event.getMemberAction().getAccount().getClient(), BehaviorEntity.BehaviorEvent.DEBIT_EVENT);
    }

}
