SELECT s.account_id FROM loyaltydb.source s WHERE s.id = :sourceId
