SELECT p.item_code, g.id_ AS group_id_, g.name_ AS group_name, g.min_select_, g.max_select_, g.remarks_,
       s.id_ AS sub_id, s.name_ AS sub_name, s.price_ AS sub_price,
       (SELECT COUNT(*) FROM cart_product_modifier c
         WHERE c.receipt_id = '@receipt_id' AND c.item_code = p.item_code AND c.id_product_ = '@id_product'
           AND c.modifier_group_id = g.id_ AND c.sub_modifier_id = s.id_) > 0 AS selected
FROM product_modifier_ezypos p
JOIN modifier_ezypos g ON g.id_ = p.group_id_
JOIN sub_modifier_ezypos s ON s.group_id_ = g.id_
WHERE p.item_code = '@item_code'
ORDER BY g.id_, s.id_;
