package com.ro.lib.loyalty.entity;

import com.ro.lib.util.temporal.TemporalRule;
import com.ro.lib.util.temporal.TemporalRuleXmlParser;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import lombok.Data;

import org.apache.commons.jexl2.scripting.JexlScriptEngine;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.validator.constraints.Length;
import org.joda.time.LocalDateTime;

@Entity
@Table( name = "action_result", schema= "loyaltydb" )
@GenericGenerator(name="IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Inheritance(strategy = InheritanceType.JOINED)
@Data // and @ToString, @EqualsAndHashCode, @Getter, @Setter @RequiredArgsConstructor together
public abstract class ActionResultEntity {

	@Id
	@GeneratedValue(generator= "IdGenerator")
	@Column( name = "id")
	protected long id 							;
	
	@Length(min=5, max=50) 
	@Column( name = "name")
	protected String name 						;
	
	@Column( name = "description")
	protected String description				;
	
	@Column( name = "active")
	protected boolean active 					;
	
	@Column(name = "temporal_rule")
	protected String temporalRuleXml			; // XML form of temporalRule
	
	@Transient
	protected TemporalRule temporalRule 		; // parsed from temporalRuleXml
	
	@Column( name = "rule")
	protected String rule 			;
	
	@ManyToOne
	@JoinColumn(name = "action_id")
	protected ActionEntity action			;

	@ManyToOne
	@JoinColumn(name = "account_id")
	protected AccountEntity account		;
	
	@Column( name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"  )
	private LocalDateTime updateTimestamp		;
	
	@Column( name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"  )
	private LocalDateTime createTimestamp 		;

	/**
	 * JEXL engine used to compile the rules.
	 */
	protected static final JexlScriptEngine scriptEngine = new JexlScriptEngine(); 
    // common for all classes that subclass ActionResultEntity
	
    private transient CompiledScript ruleScript = null	;
    
    @PrePersist
	public void prePersist() {
    	createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
		// Reparsed on persist and update so the transient temporalRule matches the stored XML.
		temporalRule = TemporalRuleXmlParser.instance.parseTemporalRulesXml(temporalRuleXml);
	}

    @PreUpdate
	public void preUpdate() {
		updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    	temporalRule = TemporalRuleXmlParser.instance.parseTemporalRulesXml(temporalRuleXml);
	}
    
    @PostLoad
    public void postLoad() {
    	temporalRule = TemporalRuleXmlParser.instance.parseTemporalRulesXml(temporalRuleXml);
        if( StringUtils.isNotBlank(this.rule) ) {
                    try {
                    	// Compiled only on load, so a rule set on an unsaved or updated entity
                    	// stays uncompiled until reloaded; a compile error leaves ruleScript null
                    	// and the rule then always passes.
                    	ruleScript = scriptEngine.compile(this.rule);
                    } catch(ScriptException ex) {
                    	ex.printStackTrace();
                    }
        }
    }

	public void setTemporalRuleXml(String temporalRuleXml) {
		this.temporalRuleXml = temporalRuleXml;
		temporalRule = TemporalRuleXmlParser.instance.parseTemporalRulesXml(this.temporalRuleXml);
	}

	/**
	 * A null rule leaves the previous XML in place, so the XML and the object can differ.
	 */
	public void setTemporalRule(TemporalRule temporalRule) {
		this.temporalRule = temporalRule;
		if( temporalRule != null ) {
			this.temporalRuleXml = temporalRule.toXML();
		}
	}
	
	/**
	 * Warning: the rule script is compiled when the entity is loaded, so changes to the rule
	 * are not in effect until the entity is loaded again.
	 * @param memberAction: MemberActionEntity: related action processed and registered for the member
	 * @return true if the rule is applicable for the given member-action processed
	 */
	public boolean isApplicable(MemberActionEntity memberAction) {
		final MemberEntity member 		= memberAction.getMember()	;
		final ActionEntity action 		= memberAction.getAction()	;
		// Checks run in order, inactive first, then temporal rule, then script; any false stops
		// the rest.
		if( !isActive() ) return false;
		// The temporal rule is checked against the member action's creation time, not the current
		// time.
		if( (this.temporalRule != null) && !this.temporalRule.isOcurring(memberAction.getCreateTimestamp()) ) return false;
		if( this.ruleScript != null ) {
            ScriptContext context = getScriptContext(member, action, memberAction);
            try {
            	Object object = this.ruleScript.eval( context );
            	// A script yielding null counts as applicable, Boolean is taken as is, and a
            	// Number passes only if its int value is above zero, so 0.9 fails; any other type
            	// falls through to true.
            	if(object == null) return true;
            	else if(object instanceof Boolean) 	return (Boolean)object;
            	else if(object instanceof Number) 	return ((Number)object).intValue() > 0;
            	
            } catch(ScriptException ex) {
            	// A failing script makes the result inapplicable instead of throwing.
            	ex.printStackTrace();
            	return false;
            }
		}	
		return true;
	}
    
	/**
	 * Builds the context holding the values the rule script can refer to.
	 * @param member: Member of the member action
	 * @param action: Action of the member action
	 * @param memberAction: MemberAction; which was processed for the given Member
	 * @return ScriptContext
	 */
	protected ScriptContext getScriptContext(MemberEntity member, ActionEntity action, MemberActionEntity memberAction) {
        ScriptContext context = new SimpleScriptContext();
        Map<String, String> extraMap = new HashMap<String, String>();
        // Duplicate keys keep the last value seen.
        for(MemberActionExtraDataEntity entry : memberAction.getExtra()) {
            extraMap.put(entry.getKey(), entry.getValue());
        }
        // These names are the variables a rule script can use: extra, member, action, value and
        // memberAction.
        context.setAttribute("extra", extraMap, ScriptContext.ENGINE_SCOPE );
		context.setAttribute("member", member, ScriptContext.ENGINE_SCOPE );
		context.setAttribute("action", action, ScriptContext.ENGINE_SCOPE );
		context.setAttribute("value", memberAction.getValue(), ScriptContext.ENGINE_SCOPE );
		context.setAttribute("memberAction", memberAction, ScriptContext.ENGINE_SCOPE );
        return context;
    }

    
}
