/*
 * Maps loyaltydb.member_voucher, a link row that records which voucher a member received, from
 * which voucher action result, and for which member action. Equality combines BaseEntity's own
 * equality with the id and all four linked entities.
 */
package com.ro.lib.loyalty.entity;

import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "member_voucher", schema = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"id", "member", "voucherResult", "voucher", "memberAction"}, callSuper = true)
public class MemberVoucherEntity extends BaseEntity {

	// The key is produced by the IdGenerator strategy declared on the class.
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "member_voucher_id")
	@Getter
	@Setter
	private long id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "member_id")
	@Getter
	@Setter
	private MemberEntity member;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "action_result_id")
	@Getter
	@Setter
	private VoucherActionResultEntity voucherResult;

	// One-to-one mappings, so each voucher and each member action is expected in at most one such
	// row.
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "voucher_id")
	@Getter
	@Setter
	private VoucherEntity voucher;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "member_action_id")
	@Getter
	@Setter
	private MemberActionEntity memberAction;
}
