CREATE TABLE alerts (identifier INTEGER, equipment_id INTEGER, message TEXT, date INTEGER, viewed INTEGER);
