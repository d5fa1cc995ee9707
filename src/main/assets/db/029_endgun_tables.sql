CREATE TABLE endgun_tables (equipment_id INTEGER, endGunNumber INTEGER, tableNumber INTEGER, areaNumber INTEGER, startPosition TEXT, stopPosition TEXT);
