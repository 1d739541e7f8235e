/*
 * Stand-in for the email and SMS gateway, which is not part of this library: it sends nothing
 * and only logs each message with its target.
 */
package com.ro.lib.marketing.gateway;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;

import java.util.logging.Logger;

import org.springframework.stereotype.Component;

@Component
public class MessageGateway {

    private static final Logger LOG = Logger.getLogger(MessageGateway.class.getName());

    public void sendEmail(EmailEntity target, String message) {
        LOG.info("email to " + target.getEmailAddress() + ": " + message);
    }

    public void sendSms(PhoneEntity target, String message) {
        LOG.info("sms to " + target.getNumber() + ": " + message);
    }
}
