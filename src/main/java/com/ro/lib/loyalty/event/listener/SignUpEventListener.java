/*
 * Spring component that ties sign-up events to marketing behavior. The base class gets
 * SIGNUP_EVENT, and each event resolves the behavior for its account's client.
 */
package com.ro.lib.loyalty.event.listener;

import com.ro.lib.loyalty.event.SignUpEvent;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;

import org.springframework.stereotype.Component;

@Component
public class SignUpEventListener extends AbstractBehaviorEventListener<SignUpEvent> {

    public SignUpEventListener() {
        super(BehaviorEntity.BehaviorEvent.SIGNUP_EVENT);
    }

    @Override
    public BehaviorEntity getBehaviorEntity(SignUpEvent event) {
        // Unlike the credit and debit listeners, the client comes straight from the event's
        // account, with no member action in between.
        return this.getBehaviorEntity(event.getAccount().getClient(), BehaviorEntity.BehaviorEvent.SIGNUP_EVENT);
    }

}
