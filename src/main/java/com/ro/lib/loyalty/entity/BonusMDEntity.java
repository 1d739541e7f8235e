/*
 * Maps a bonus row that shares its primary key with an ActionResultEntity and works out how many
 * points a member action earns. The amount starts from the stored points, may be replaced by the
 * result of a compiled calculation script, is scaled by the rounded action value for RELATIVE
 * bonuses, and is then multiplied by the member's level multiplier when enabled. The compiled
 * script is not persisted, so postLoad rebuilds it from the stored text. Each lifecycle callback
 * runs the superclass callback before setting this class's timestamps.
 */
package com.ro.lib.loyalty.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Bonus entity class.
 */
@Entity
@Table(name = "bonus", schema = "loyaltydb")
@PrimaryKeyJoinColumn(name = "action_result_id")
@Data
@EqualsAndHashCode(callSuper = true)
public class BonusMDEntity extends ActionResultEntity {

    @Column(name = "points")
    private Integer points;

    @Column(name = "calculation")
    private String calculation;

    @Column(name = "months_to_expiry")
    private Integer monthsToExpiry;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private BonusType type;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "level")
    private LevelEntity level;

    @Column(name = "round")
    private float round;

    @Column(name = "use_level_multi")
    private boolean useLevelMultiplier;

    @Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime updateTimestamp;

    @Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
    private LocalDateTime createTimestamp;

    /**
     * Transient, so it is not persisted. It is rebuilt through setCalculation and on load.
     */
    private transient CompiledScript calculationScript = null;

    @Override
    @PrePersist
    public void prePersist() {
        super.prePersist();
        // Both timestamps get the same instant on insert, so a new row has equal create and update
        // times.
        createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @Override
    @PreUpdate
    public void preUpdate() {
        super.preUpdate();
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }

    @Override
    @PostLoad
    public void postLoad() {
        super.postLoad();
        // Calling the setter compiles the loaded text; without this step calculationScript stays
        // null after a load and getAmount would use only the stored points.
        setCalculation(calculation);
    }

    public Integer getMonthsToExpiry() {
        // Falls back from the bonus's own value to the account's value, then to the program's
        // value, so a null here means none of the three is set.
        return monthsToExpiry != null
                ? monthsToExpiry
                : (account.getMonthsToExpiry() != null ? account.getMonthsToExpiry() : account.getProgram().getMonthsToExpiry());
    }

    public void setCalculation(String calculation) {
        this.calculation = calculation;
        // Blank text, or text that fails to compile, leaves calculationScript as it was, while the
        // calculation field still takes the new text.
        if (StringUtils.isNotBlank(calculation)) {
            try {
                calculationScript = scriptEngine.compile(calculation);
            } catch (ScriptException e) {
                e.printStackTrace();
            }
        }
    }

    public int getAmount(MemberActionEntity memberAction) {
        MemberEntity member = memberAction.getMember();
        ActionEntity action = memberAction.getAction();
        // A bonus tied to a level pays nothing to members on a different level, which is compared
        // by id.
        if (this.getLevel() != null && this.getLevel().getId() != member.getLevel().getId()) {
            return 0;
        }
        // A null points value counts as zero and is also the fallback when the script gives no
        // number.
        int amount = this.points == null ? 0 : this.points;
        if (calculationScript != null) {
            ScriptContext context = getScriptContext(member, action, memberAction);
            try {
                Object object = calculationScript.eval(context);
                // A null or non-numeric script result keeps the points-based amount, but a script
                // error yields zero.
                if (object != null && object instanceof Number) {
                    amount = ((Number) object).intValue();
                }
            } catch (ScriptException e) {
                e.printStackTrace();
                amount = 0;
            }
        }

        // type must be non-null, because switching on a null enum throws.
        switch (this.type) {
        case RELATIVE:
            float actionValue = memberAction.getValue();
            float round = this.getRound();
            // The action value is cut down to whole steps of round: value 27.5 with round 10 gives
            // 2 steps, so 20, and 3 points become 60. A round of zero ends with an amount of zero.
            int numberOfSteps = (int) (actionValue / round);
            actionValue = numberOfSteps * round;
            amount = (int) (amount * actionValue);
            break;
        case FIXED:
        default:
            break;
        }

        // A multiplier of exactly zero means the level does not scale the amount; otherwise 60
        // points at 1.5 become 90, truncated toward zero.
        if (useLevelMultiplier && member.getLevel().getMultiplier() != 0.0f) {
            amount = (int) (amount * member.getLevel().getMultiplier());
        }
        return amount;
    }

    public static enum BonusType {
        FIXED, RELATIVE
    }

}
