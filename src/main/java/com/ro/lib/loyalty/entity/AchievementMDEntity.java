package com.ro.lib.loyalty.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.joda.time.LocalDateTime;

/**
 * Joined subclass of ActionResultEntity sharing its id through action_result_id.
 */
@Entity
@Table( name = "achievement", schema = "loyaltydb" )
@PrimaryKeyJoinColumn(name = "action_result_id") // PK of this table and FK to action_result.id
@Data // and @ToString, @EqualsAndHashCode, @Getter, @Setter @RequiredArgsConstructor together
@EqualsAndHashCode(callSuper=true) // All the fields from superclass will be added to the implementation of equals() and hashCode()
public class AchievementMDEntity extends ActionResultEntity {
	
	@Column( name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"  )
	private LocalDateTime updateTimestamp	;
	
	@Column( name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP"  )
	private LocalDateTime createTimestamp 	;

	@Override
	@PrePersist
	public void prePersist() {
		// Overrides the parent callback, so it is called here, then this table's own timestamps
		// are set; both start from the same instant on insert.
		super.prePersist();
		createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
	}

	@Override
	@PreUpdate
	public void preUpdate() {
		super.preUpdate();
		// Only the update stamp moves; the create stamp keeps its insert value.
		updateTimestamp = new LocalDateTime(System.currentTimeMillis());
	}
	
}
