SELECT * FROM cart_product_super_seven @condition
