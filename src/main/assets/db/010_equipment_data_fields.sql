CREATE TABLE equipment_data_fields (equipment_id INTEGER, name TEXT, value TEXT, uom TEXT, "order" INTEGER);
