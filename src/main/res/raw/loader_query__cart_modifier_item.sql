SELECT c.*, c.cart_product_unique_id_ AS id, IFNULL(c.add_on_name__, '') AS NAME, CAST(c.quantity AS REAL) AS quantity_
FROM cart_product_super_seven c
WHERE c.receipt_id = ? AND c.item_code = ?
ORDER BY c.order_lst_item_num__;
