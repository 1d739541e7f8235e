/*
 * Spring calls this listener for each published event of type T. It asks the subclass for the
 * client's behavior, then sends that behavior's message through MessageGateway to whichever
 * targets the event gives. For example, with a behavior set and a contact that has an email but no
 * phones, the listener sends one email and no SMS.
 */
package com.ro.lib.marketing.event;

import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.gateway.MessageGateway;
import com.ro.lib.marketing.repo.BehaviorRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

/**
 * Sends the message of the behavior that the client has set for the event to the event's email
 * and SMS targets; nothing is sent when there is no behavior.
 */
public abstract class AbstractBehaviorEventListener<T extends CommApplicationEvent> implements ApplicationListener<T> {

    /**
     * Fixed at construction, and kept for subclasses to use with the two-argument lookup.
     */
    private final BehaviorEntity.BehaviorEvent behaviorEvent;

    @Autowired
    private BehaviorRepository behaviorRepository;

    @Autowired
    private MessageGateway messageGateway;

    protected AbstractBehaviorEventListener(BehaviorEntity.BehaviorEvent behaviorEvent) {
        this.behaviorEvent = behaviorEvent;
    }

    /**
     * A subclass returns null here to send nothing for the event.
     */
    public abstract BehaviorEntity getBehaviorEntity(T event);

    public BehaviorEntity getBehaviorEntity(ClientEntity client, BehaviorEntity.BehaviorEvent event) {
        // Finds the behavior for this client and event kind through
        // BehaviorRepository.findOneByClientAndEvent.
        return behaviorRepository.findOneByClientAndEvent(client, event);
    }

    @Override
    public void onApplicationEvent(T event) {
        // The message is sent only when a behavior exists, so null makes the whole event a no-op.
        BehaviorEntity behavior = getBehaviorEntity(event);
        if (behavior == null) {
            return;
        }
        // The email and the SMS are decided apart, so either one can be sent without the other.
        EmailEntity email = event.getEmailTarget();
        if (email != null) {
            messageGateway.sendEmail(email, behavior.getMessage());
        }
        PhoneEntity phone = event.getSmsTarget();
        if (phone != null) {
            messageGateway.sendSms(phone, behavior.getMessage());
        }
    }
}
