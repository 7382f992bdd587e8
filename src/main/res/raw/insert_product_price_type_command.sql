INSERT INTO price_super_seven (item_code, price, price_level) VALUES (?, ?, ?);
