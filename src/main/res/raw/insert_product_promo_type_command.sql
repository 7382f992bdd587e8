INSERT INTO promotion_super_seven (item_code, item_level_, percentage_, currency, from_dt_, to_dt_) VALUES (?, ?, ?, ?, ?, ?);
