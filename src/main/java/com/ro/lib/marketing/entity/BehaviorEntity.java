/*
 * Maps a client's setting for one kind of event, the message to send. Listeners look up a behavior
 * by client and event.
 */
package com.ro.lib.marketing.entity;

import com.ro.lib.common.entity.client.ClientEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * What a client has set to happen on an event: the message sent to the member.
 */
@Entity
@Table(name = "behavior", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class BehaviorEntity {

    /**
     * Each listener subclass passes one of these constants to its constructor.
     */
    public static enum BehaviorEvent {
        CREDIT_EVENT, DEBIT_EVENT, SIGNUP_EVENT, UPDATE_DATE_EVENT, VOUCHER_EVENT
    }

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "id")
    private long id;

    @ManyToOne
    @JoinColumn(name = "client_id")
    private ClientEntity client;

    /**
     * Stores the constant's name, so renaming a constant breaks the rows already stored under it.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "event")
    private BehaviorEvent event;

    /**
     * The same text goes to both the email and the SMS target.
     */
    @Column(name = "message")
    private String message;
}
