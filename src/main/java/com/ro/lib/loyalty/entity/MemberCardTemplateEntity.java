/*
 * Maps a card template row keyed by template_id and tied to one program. Equality and toString use
 * only the id.
 */
package com.ro.lib.loyalty.entity;

import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.GenericGenerator;

/**
 * The design of a program's member cards.
 */
@Entity
@Table(name = "card_template", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id", callSuper = false)
@ToString(of = "id")
public class MemberCardTemplateEntity extends BaseEntity {

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Column(name = "template_id")
    private long id;

    /**
     * Many templates may point at one program, through program_id.
     */
    @ManyToOne
    @JoinColumn(name = "program_id")
    private ProgramEntity program;
}
