CREATE TABLE equipment_zones (equipment_id INTEGER, zone_id INTEGER, name TEXT, color TEXT, latitude REAL, longitude REAL);
