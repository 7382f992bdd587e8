SELECT * FROM cart_product_super_seven WHERE receipt_id = '@receipt_id' ORDER BY order_lst_item_num__;
