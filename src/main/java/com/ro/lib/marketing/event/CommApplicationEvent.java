package com.ro.lib.marketing.event;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;

import org.springframework.context.ApplicationEvent;

/**
 * An event that members are told of, by email and SMS, as the client's behaviors say.
 */
public abstract class CommApplicationEvent extends ApplicationEvent {

    private static final long serialVersionUID = -3528402411520441876L;

    protected CommApplicationEvent() {
        // The source is always this class object rather than a sender, since subclasses have no
        // argument through which to pass one.
        super(CommApplicationEvent.class);
    }

    public abstract EmailEntity getEmailTarget();

    public abstract PhoneEntity getSmsTarget();
}
