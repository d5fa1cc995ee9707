CREATE TABLE equipment_sensors (_id INTEGER PRIMARY KEY AUTOINCREMENT, equipment_id INTEGER, name TEXT, value TEXT, uom TEXT);
