/*
 * Maps a loyalty member row of loyaltydb.member, together with the read-only balance from the
 * view_member_balance view, which is joined by member id as a secondary table. A member belongs to
 * a program and a level and is tied one-to-one to a person record. It owns lists of cards and
 * achievements, and every cascaded operation reaches them. The active flag, person, level and
 * lastLevelUpdate are audited, and with the id they also form the basis of equals and hashCode.
 * Three named native queries select the members of one program and level by their spending in the
 * level's review window.
 */
package com.ro.lib.loyalty.entity;

import com.ro.lib.common.entity.contact.CountryEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.data.BaseEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.SecondaryTable;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * The three named queries share one body and differ only in the HAVING clause: membersDowngrade
 * keeps spending below the threshold, membersUpgrade keeps it at or above, and membersMaintained
 * keeps it between two bounds. The positional parameters are, in order: reference date, program
 * id, level id, the same reference date again, then the threshold or the lower and upper bounds.
 * Spending sums member_action values, counting only actions linked to an approved credit
 * transaction. The balance column divides the view's balance by 100 and truncates to two decimals,
 * so 12345 becomes 123.45.
 */
@Entity
@Table(name = "member", schema = "loyaltydb")
@AuditOverride(forClass = BaseEntity.class,isAudited = true)
// The view is read only: Hibernate never inserts, updates or deletes its rows.
@org.hibernate.annotations.Table(appliesTo = "view_member_balance", inverse = true, optional = true)
@SecondaryTable(name = "view_member_balance",
				schema = "loyaltydb",
				pkJoinColumns = @PrimaryKeyJoinColumn(name = "member_id",referencedColumnName = "id"))
@NamedNativeQueries(value = {
		@NamedNativeQuery(name = "membersDowngrade",
				query = " SELECT " +
						"        m.id," +
						"        p.`name` as person_name," +
						"        l.`name` as level_name," +
						"        group_concat(distinct ph.`phone_number`) as phone_number," +
						"        COALESCE(sum(if(c.approval_status='APPROVED', ma.value, 0))) total_spending,\t\t" +
						"   COALESCE(TRUNCATE(vmb.balance / 100,2),0) balance," +
						"        COALESCE(max(date(ma.create_timestamp)), '-') last_trans," +
						"        date(m.create_timestamp) member_since," +
						"        m.person_id as 'p1'," +
						"        m.person_id as 'p2'" +
						" FROM    loyaltydb.member m" +
						" INNER JOIN commondb.person p ON m.person_id = p.person_id" +
						" INNER JOIN loyaltydb.level l ON l.id = m.level_id" +
						" LEFT OUTER JOIN commondb.phone ph ON p.contact_id = ph.contact_id" +
						" LEFT OUTER JOIN loyaltydb.view_member_balance vmb ON vmb.member_id = m.id" +
						" LEFT OUTER JOIN loyaltydb.member_action ma ON (ma.member_id = m.id AND ma.create_timestamp > GREATEST((? - INTERVAL l.threshold_period MONTH), COALESCE(m.last_level_update, 0)))" +
						" LEFT OUTER JOIN (SELECT id, member_action_id,approval_status FROM loyaltydb.member_transaction t WHERE (t.approval_status = 'APPROVED' AND t.type = 'CREDIT' ) GROUP BY member_action_id) c ON ma.id = c.member_action_id" +
						" " +
						" WHERE        m.program_id = ? AND m.level_id = ?" +
						"        AND COALESCE(m.last_level_update, m.create_timestamp) < (? - INTERVAL l.threshold_period MONTH) " +
                        "GROUP BY m.id " +
                        "HAVING COALESCE(sum(if(c.approval_status='APPROVED', ma.value, 0))) < ?"),

		@NamedNativeQuery(name = "membersUpgrade",
				query = " SELECT " +
						"        m.id," +
						"        p.`name` as person_name," +
						"        l.`name` as level_name," +
						"        group_concat(distinct ph.`phone_number`) as phone_number," +
						"        COALESCE(sum(if(c.approval_status='APPROVED', ma.value, 0))) total_spending,\t\t" +
						"   COALESCE(TRUNCATE(vmb.balance / 100,2),0) balance," +
						"        COALESCE(max(date(ma.create_timestamp)), '-') last_trans," +
						"        date(m.create_timestamp) member_since," +
						"        m.person_id as 'p1'," +
						"        m.person_id as 'p2'" +
						" FROM    loyaltydb.member m" +
						" INNER JOIN commondb.person p ON m.person_id = p.person_id" +
						" INNER JOIN loyaltydb.level l ON l.id = m.level_id" +
						" LEFT OUTER JOIN commondb.phone ph ON p.contact_id = ph.contact_id" +
						" LEFT OUTER JOIN loyaltydb.view_member_balance vmb ON vmb.member_id = m.id" +
						" LEFT OUTER JOIN loyaltydb.member_action ma ON (ma.member_id = m.id AND ma.create_timestamp > GREATEST((? - INTERVAL l.threshold_period MONTH), COALESCE(m.last_level_update, 0)))" +
						" LEFT OUTER JOIN (SELECT id, member_action_id,approval_status FROM loyaltydb.member_transaction t WHERE (t.approval_status = 'APPROVED' AND t.type = 'CREDIT' ) GROUP BY member_action_id) c ON ma.id = c.member_action_id" +
						" " +
						" WHERE        m.program_id = ? AND m.level_id = ?" +
						"        AND COALESCE(m.last_level_update, m.create_timestamp) < (? - INTERVAL l.threshold_period MONTH) " +
                        "GROUP BY m.id " +
                        "HAVING COALESCE(sum(if(c.approval_status='APPROVED', ma.value, 0))) >= ?"),

        @NamedNativeQuery(name = "membersMaintained",
                        query = " SELECT " +
                                "        m.id," +
                                "        p.`name` as person_name," +
                                "        l.`name` as level_name," +
                                "        group_concat(distinct ph.`phone_number`) as phone_number," +
                                "        COALESCE(sum(if(c.approval_status='APPROVED', ma.value, 0))) total_spending,\t\t" +
                                "   COALESCE(TRUNCATE(vmb.balance / 100,2),0) balance," +
                                "        COALESCE(max(date(ma.create_timestamp)), '-') last_trans," +
                                "        date(m.create_timestamp) member_since," +
                                "        m.person_id as 'p1'," +
                                "        m.person_id as 'p2'" +
                                " FROM    loyaltydb.member m" +
                                " INNER JOIN commondb.person p ON m.person_id = p.person_id" +
                                " INNER JOIN loyaltydb.level l ON l.id = m.level_id" +
                                " LEFT OUTER JOIN commondb.phone ph ON p.contact_id = ph.contact_id" +
                                " LEFT OUTER JOIN loyaltydb.view_member_balance vmb ON vmb.member_id = m.id" +
                                " LEFT OUTER JOIN loyaltydb.member_action ma ON (ma.member_id = m.id AND ma.create_timestamp > GREATEST((? - INTERVAL l.threshold_period MONTH), COALESCE(m.last_level_update, 0)))" +
                                " LEFT OUTER JOIN (SELECT id, member_action_id,approval_status FROM loyaltydb.member_transaction t WHERE (t.approval_status = 'APPROVED' AND t.type = 'CREDIT' ) GROUP BY member_action_id) c ON ma.id = c.member_action_id" +
                                " " +
                                " WHERE        m.program_id = ? AND m.level_id = ?" +
                                "        AND COALESCE(m.last_level_update, m.create_timestamp) < (? - INTERVAL l.threshold_period MONTH) " +
                                "GROUP BY m.id " +
                                "HAVING COALESCE(sum(if(c.approval_status='APPROVED', ma.value, 0))) between ? and ?")
})
@Data
@EqualsAndHashCode(of = {"id","active","person","level","lastLevelUpdate"})
@ToString(exclude = {"cards", "memberAchievements"})
@NoArgsConstructor
public class MemberEntity extends BaseEntity {
	
	// The database assigns the key on insert through an identity column.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	@Getter
	@Setter
	private long id;
	
	@Column(name = "join_date")
	@Getter
	@Setter
	private LocalDate since;

	// New members start active. Changes to the flag are written to the audit history.
	@Column(name = "active")
	@Getter
	@Setter
	@Audited
	private boolean active = true;

	// Loaded lazily, so reading it outside an open session needs it to be initialised first.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "program_id")
	@Getter
	@Setter
	private ProgramEntity program;

	// Always fetched with the member through a join, unlike the lazy program and level.
	@OneToOne(fetch = FetchType.EAGER)
	@Fetch(FetchMode.JOIN)
	@JoinColumn(name = "person_id")
	@Getter
	@Setter
	@Audited
	private PersonEntity person;

	// The reference to the level is audited, but the level itself is not, so audit history stores
	// only which level was linked.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "level_id")
	@Getter
	@Setter
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	private LevelEntity level;

	// Start of the member's current level period. The named queries consider only members whose
	// lastLevelUpdate, or creation time when it is null, is earlier than the reference date minus
	// the level's threshold_period months. They count spending only after the later of that window
	// start and this value. The column definition gives it a current-timestamp default when the
	// schema is generated.
	@Audited
	@Column(name="last_level_update", columnDefinition="TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
	@Getter
	@Setter
	protected LocalDateTime lastLevelUpdate;
	
	// Every operation on the member cascades to its cards. Since orphanRemoval is off, dropping a
	// card from this list does not delete its row.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "member", orphanRemoval = false)
	@Getter
	@Setter
	private List<MemberCardEntity> cards;
	
	// Cascades the same way as cards. Entries removed from the list are likewise not deleted.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "member", orphanRemoval = false)
	@Getter
	@Setter
	private List<MemberAchievementEntity> memberAchievements;

	// Read from the view only and never written back, because the column is neither insertable nor
	// updatable. It stays null when the view has no row for this member.
	@Column(updatable = false,insertable = false,name = "balance",table = "view_member_balance")
	@Setter
	private Integer balance;

	// Maps a missing view row to zero, so callers get 0 rather than null for members without a
	// balance.
	public Integer getBalance() {
		return balance==null?0:balance;
	}

	@Column(name = "first_name")
	@Getter
	@Setter
	private String firstName;

	@Column(name = "father_name")
	@Getter
	@Setter
	private String fatherName;

	@Column(name = "grand_father_name")
	@Getter
	@Setter
	private String grandFatherName;

	@Column(name = "surname")
	@Getter
	@Setter
	private String surname;

	@Column(name = "national_id")
	@Getter
	@Setter
	private String nationalId;

	// Refresh cascades to the country, and the country is kept in the shared second-level cache
	// region. Both country references share that cache region.
	@ManyToOne(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
	@JoinColumn(name = "nationality_country_id", updatable = true, insertable = true)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,  region = "ro_single_cache_store")
	@Getter
	@Setter
	private CountryEntity nationality;

	// Mapped the same way as nationality, through its own foreign key column.
	@ManyToOne(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
	@JoinColumn(name = "dob_country_id", updatable = true, insertable = true)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE,  region = "ro_single_cache_store")
	@Getter
	@Setter
	private CountryEntity placeOfBirth;

	@Column(name = "address_city")
	@Getter
	@Setter
	private String addressCity;

	@Column(name = "address_street_address")
	@Getter
	@Setter
	private String addressStreet;

	@Column(name = "address_building")
	@Getter
	@Setter
	private String addressBuilding;

	@Column(name = "address_apartment")
	@Getter
	@Setter
	private String addressApartment;

	@Column(name = "address_note")
	@Getter
	@Setter
	private String addressNote;
}
