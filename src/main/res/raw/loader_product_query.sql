SELECT a.item_id, a.item_code, a.barcode, a.category_code__, a.department_code__, a.long_desc, a.short_desc,
       a.special_char_description, a.path_image, a.is_weight_item__, a.weight_type__,
       b.price, b.price_level,
       d.item_level_, d.percentage_, d.currency, IFNULL(d.from_dt_, '-') AS from_dt_, d.to_dt_,
       (SELECT COUNT(*) FROM product_modifier_ezypos m WHERE m.item_code = a.item_code) AS count_modifier,
       (SELECT IFNULL(SUM(c.quantity), 0) FROM cart_product_super_seven c
         WHERE c.receipt_id = '@receipt_id' AND c.item_code = a.item_code) AS quantity_in_cart
FROM product_super_seven a
JOIN price_super_seven b ON b.item_code = a.item_code AND b.price_level = @price_level
LEFT JOIN promotion_super_seven d ON d.item_code = a.item_code AND d.item_level_ = @price_level
     AND '@curr_dt' BETWEEN d.from_dt_ AND d.to_dt_
WHERE (a.long_desc LIKE '%@upper_case_search_val%' OR a.item_code LIKE '%@search_val%' OR a.barcode LIKE '%@search_val%')
      @filter_category
ORDER BY a.barcode
LIMIT @limit OFFSET @current_paging;
