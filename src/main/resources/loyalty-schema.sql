-- Schema of the loyalty library on MariaDB: the loyaltydb and commondb databases, the Envers audit
-- tables and the views that the entities read. It only creates what is missing, so it can be run
-- again on a database that holds data.

CREATE DATABASE IF NOT EXISTS commondb;
CREATE DATABASE IF NOT EXISTS loyaltydb;

CREATE TABLE IF NOT EXISTS commondb.client (
    id BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS commondb.country (
    id BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS commondb.city (
    id BIGINT NOT NULL PRIMARY KEY,
    display_name VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS commondb.contact (
    contact_id BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS commondb.email (
    id BIGINT NOT NULL PRIMARY KEY,
    contact_id BIGINT,
    email_address VARCHAR(255),
    INDEX (contact_id)
);

CREATE TABLE IF NOT EXISTS commondb.phone (
    id BIGINT NOT NULL PRIMARY KEY,
    contact_id BIGINT,
    phone_number VARCHAR(50),
    INDEX (contact_id)
);

CREATE TABLE IF NOT EXISTS commondb.person (
    person_id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    contact_id BIGINT,
    city_id BIGINT,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS commondb.person_AUD (
    person_id BIGINT NOT NULL,
    REV BIGINT NOT NULL,
    REVTYPE TINYINT,
    name VARCHAR(255),
    contact_id BIGINT,
    city_id BIGINT,
    PRIMARY KEY (person_id, REV)
);

CREATE TABLE IF NOT EXISTS commondb.behavior (
    id BIGINT NOT NULL PRIMARY KEY,
    client_id BIGINT,
    event VARCHAR(30),
    message TEXT,
    INDEX (client_id, event)
);

CREATE TABLE IF NOT EXISTS loyaltydb.program (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(50),
    description VARCHAR(255),
    conversion_value FLOAT NOT NULL DEFAULT 0,
    conversion_currency CHAR(3),
    months_to_expiry INT,
    points_title VARCHAR(50),
    max_action_value FLOAT,
    `decimal` DOUBLE,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS loyaltydb.account (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    active BOOLEAN NOT NULL DEFAULT TRUE,
    program_id BIGINT,
    months_to_expiry INT,
    client_id BIGINT,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (program_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.level (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(50),
    description VARCHAR(255),
    point_multiplier FLOAT NOT NULL DEFAULT 0,
    program_id BIGINT,
    upgrade_to_level BIGINT,
    downgrade_to_level BIGINT,
    upgrade_threshold INT,
    maintain_threshold INT,
    threshold_period INT,
    threshold_type VARCHAR(10),
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (program_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.action (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    account_id BIGINT,
    type VARCHAR(20),
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (account_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.source (
    id BIGINT NOT NULL PRIMARY KEY,
    account_id BIGINT,
    redemption_rate FLOAT NOT NULL DEFAULT 1,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS loyaltydb.member (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    join_date DATE,
    active BOOLEAN NOT NULL DEFAULT TRUE,
    program_id BIGINT,
    person_id BIGINT,
    level_id BIGINT,
    last_level_update TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    first_name VARCHAR(100),
    father_name VARCHAR(100),
    grand_father_name VARCHAR(100),
    surname VARCHAR(100),
    national_id VARCHAR(50),
    nationality_country_id BIGINT,
    dob_country_id BIGINT,
    address_city VARCHAR(100),
    address_street_address VARCHAR(255),
    address_building VARCHAR(100),
    address_apartment VARCHAR(100),
    address_note VARCHAR(255),
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (program_id, level_id),
    INDEX (person_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.member_AUD (
    id BIGINT NOT NULL,
    REV BIGINT NOT NULL,
    REVTYPE TINYINT,
    active BOOLEAN,
    person_id BIGINT,
    level_id BIGINT,
    last_level_update TIMESTAMP NULL DEFAULT NULL,
    create_timestamp TIMESTAMP NULL DEFAULT NULL,
    update_timestamp TIMESTAMP NULL DEFAULT NULL,
    PRIMARY KEY (id, REV)
);

CREATE TABLE IF NOT EXISTS loyaltydb.card_template (
    template_id BIGINT NOT NULL PRIMARY KEY,
    program_id BIGINT,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (program_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.card (
    card_id BIGINT NOT NULL PRIMARY KEY,
    member_id BIGINT,
    display_name VARCHAR(255),
    expiration DATE,
    issued BOOLEAN NOT NULL DEFAULT FALSE,
    debitable BOOLEAN NOT NULL DEFAULT FALSE,
    active BOOLEAN NOT NULL DEFAULT FALSE,
    template_id BIGINT,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (member_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.action_result (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(50),
    description VARCHAR(255),
    active BOOLEAN NOT NULL DEFAULT FALSE,
    temporal_rule TEXT,
    rule TEXT,
    action_id BIGINT,
    account_id BIGINT,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (action_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.achievement (
    action_result_id BIGINT NOT NULL PRIMARY KEY,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS loyaltydb.bonus (
    action_result_id BIGINT NOT NULL PRIMARY KEY,
    points INT,
    calculation TEXT,
    months_to_expiry INT,
    type VARCHAR(10),
    level BIGINT,
    round FLOAT NOT NULL DEFAULT 0,
    use_level_multi BOOLEAN NOT NULL DEFAULT FALSE,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS loyaltydb.debit (
    action_result_id BIGINT NOT NULL PRIMARY KEY,
    points INT,
    calculation TEXT,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS loyaltydb.voucher_result (
    action_result_id BIGINT NOT NULL PRIMARY KEY,
    level BIGINT,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS loyaltydb.voucher (
    id BIGINT NOT NULL PRIMARY KEY,
    action_result_id BIGINT,
    active BOOLEAN NOT NULL DEFAULT FALSE,
    voucher_limit INT,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (action_result_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.member_action (
    id BIGINT NOT NULL PRIMARY KEY,
    action_id BIGINT,
    source_id BIGINT,
    member_id BIGINT,
    level_id BIGINT,
    account_id BIGINT,
    value FLOAT,
    external_id VARCHAR(255),
    note TEXT,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (member_id, create_timestamp)
);

CREATE TABLE IF NOT EXISTS loyaltydb.member_action_extra_data (
    extra_id BIGINT NOT NULL PRIMARY KEY,
    member_action_id BIGINT,
    extra_key VARCHAR(255),
    extra_value TEXT,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (member_action_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.member_transaction (
    id BIGINT NOT NULL PRIMARY KEY,
    type VARCHAR(20) DEFAULT 'CREDIT',
    amount INT NOT NULL DEFAULT 0,
    consumed INT NOT NULL DEFAULT 0,
    expiration DATE,
    member_action_id BIGINT,
    action_result_id BIGINT,
    member_id BIGINT,
    approval_status ENUM('APPROVED', 'DISAPPROVED', 'PENDING', 'UNKNOWN') DEFAULT 'UNKNOWN',
    note TEXT,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (member_id),
    INDEX (member_action_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.member_transaction_AUD (
    id BIGINT NOT NULL,
    REV BIGINT NOT NULL,
    REVTYPE TINYINT,
    type VARCHAR(20),
    amount INT,
    consumed INT,
    expiration DATE,
    approval_status ENUM('APPROVED', 'DISAPPROVED', 'PENDING', 'UNKNOWN'),
    note TEXT,
    update_timestamp TIMESTAMP NULL DEFAULT NULL,
    PRIMARY KEY (id, REV)
);

CREATE TABLE IF NOT EXISTS loyaltydb.credit_has_debit (
    credit_transaction_id BIGINT NOT NULL,
    debit_transaction_id BIGINT NOT NULL,
    INDEX (credit_transaction_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.member_achievement (
    id BIGINT NOT NULL PRIMARY KEY,
    member_id BIGINT,
    achievement_award_id BIGINT,
    member_action_id BIGINT,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (member_id),
    INDEX (member_action_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.member_voucher (
    member_voucher_id BIGINT NOT NULL PRIMARY KEY,
    member_id BIGINT,
    action_result_id BIGINT,
    voucher_id BIGINT,
    member_action_id BIGINT,
    create_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    update_timestamp TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP,
    INDEX (member_id, action_result_id)
);

CREATE TABLE IF NOT EXISTS loyaltydb.audit_log (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    timestamp BIGINT NOT NULL,
    principal_id BIGINT
);

-- Points of each member action's credits.
CREATE OR REPLACE VIEW loyaltydb.view_member_action_points AS
SELECT t.member_action_id,
       SUM(t.amount) AS points,
       SUM(IF(t.approval_status = 'APPROVED', t.amount, 0)) AS approved_points,
       MIN(t.expiration) AS expiration,
       SUM(t.consumed) AS consumed
FROM loyaltydb.member_transaction t
WHERE t.type = 'CREDIT'
GROUP BY t.member_action_id;

-- Points a member can still spend: approved, unexpired credits less what debits consumed of them.
CREATE OR REPLACE VIEW loyaltydb.view_member_balance AS
SELECT t.member_id, SUM(t.amount - t.consumed) AS balance
FROM loyaltydb.member_transaction t
WHERE t.type = 'CREDIT' AND t.approval_status = 'APPROVED' AND t.expiration >= CURRENT_DATE
GROUP BY t.member_id;

-- Member actions that have an approved credit, with the points approved.
CREATE OR REPLACE VIEW loyaltydb.view_approved_credit_member_action AS
SELECT ma.id AS member_action_id, ma.member_id, ma.value, ma.create_timestamp, SUM(t.amount) AS approved_points
FROM loyaltydb.member_action ma
INNER JOIN loyaltydb.member_transaction t ON t.member_action_id = ma.id
WHERE t.type = 'CREDIT' AND t.approval_status = 'APPROVED'
GROUP BY ma.id, ma.member_id, ma.value, ma.create_timestamp;
