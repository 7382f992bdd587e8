INSERT INTO product_image_downloader_ezypos (item_code, image_path__, is_downloaded__, created_dt__, modified_dt__) VALUES (?, ?, ?, ?, ?);
