SELECT a.program_id FROM loyaltydb.source s INNER JOIN loyaltydb.account a ON a.id = s.account_id WHERE s.id = :sourceId
