/*
 * Spring component that ties update-data events to marketing behavior. The base class gets
 * UPDATE_DATE_EVENT, and each event resolves the behavior for its account's client.
 */
package com.ro.lib.loyalty.event.listener;

import com.ro.lib.loyalty.event.UpdateDataEvent;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;

import org.springframework.stereotype.Component;

@Component
public class UpdateDataEventListener extends AbstractBehaviorEventListener<UpdateDataEvent> {

    public UpdateDataEventListener() {
        super(BehaviorEntity.BehaviorEvent.UPDATE_DATE_EVENT);
    }

    @Override
    public BehaviorEntity getBehaviorEntity(UpdateDataEvent event) {
        // The same UPDATE_DATE_EVENT constant given to the constructor is used here, so both must
        // change together.
        return this.getBehaviorEntity(event.getAccount().getClient(), BehaviorEntity.BehaviorEvent.UPDATE_DATE_EVENT);
    }

}
