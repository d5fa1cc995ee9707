CREATE TABLE equipment_pumps (_id INTEGER PRIMARY KEY AUTOINCREMENT, equipment_id INTEGER, name TEXT, color TEXT, hoa TEXT, enabled INTEGER, status_description TEXT, "order" INTEGER);
