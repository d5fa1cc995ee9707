CREATE TABLE gauge_colors (gauge_id INTEGER, color TEXT, min REAL, max REAL, "order" INTEGER);
