INSERT INTO cashier_access_control_super_seven (cashier_id__, access_action__, is_allowed) VALUES (?, ?, ?);
