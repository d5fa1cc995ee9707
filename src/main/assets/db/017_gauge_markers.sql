CREATE TABLE gauge_markers (gauge_id INTEGER, value REAL, label TEXT, fill_color TEXT, stroke_color TEXT, "order" INTEGER);
