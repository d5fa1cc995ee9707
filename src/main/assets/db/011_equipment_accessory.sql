CREATE TABLE equipment_accessory (equipment_id INTEGER, name TEXT, value INTEGER, "order" INTEGER);
